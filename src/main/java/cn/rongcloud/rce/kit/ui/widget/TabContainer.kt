/*
 * Draws a horizontal bar's background in onDraw as one filled path with a soft light-gray shadow.
 * The path starts shadowLength below the top edge and fills down to the bottom. When isCave is
 * set, it dips into a half-circle notch of centerRadius at the horizontal center, with curved
 * shoulders of cornerRadius. Sizes and the cave flag come from the TabBottomNavigationCaveView
 * attributes; setCave toggles the notch and redraws.
 */
package cn.rongcloud.rce.kit.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat
import cn.rongcloud.rce.kit.R

class TabContainer : LinearLayoutCompat {
    private var cornerRadius = 12f
    private var shadowLength = 6f
    private val paint = Paint()
    private val path = Path()

//   当使用凹进的形式
    private var isCave=false

    //凹进的半径
    private var centerRadius=0f

    /**
     * This constructor reads no attributes and sets no background, so the field defaults apply:
     * cornerRadius 12, shadowLength 6 and no notch.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = HORIZONTAL

        // A non-null background lets this view group's onDraw run; being transparent, it draws
        // nothing itself.
        background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
        }

        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.TabBottomNavigationCaveView
        )

        // When the attribute is absent, the notch is on by default.
        isCave=typedArray
            .getBoolean(R.styleable.TabBottomNavigationCaveView_cave, true);

        centerRadius = typedArray.getDimension(
            R.styleable.TabBottomNavigationCaveView_center_radius, 0f
        )

        shadowLength = typedArray.getDimension(
            R.styleable.TabBottomNavigationCaveView_shadow_length, 6f
        )

        cornerRadius = typedArray.getDimension(
            R.styleable.TabBottomNavigationCaveView_corner_radius, 12f
        )
        typedArray.recycle()

    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        path.reset()

        //底部最左侧开始
        path.moveTo(0f, height.toFloat())
        //向上移动 阴影参数长度
        path.lineTo(0f,  shadowLength)

        if (isCave) {
            // Example: width 400, centerRadius 30, cornerRadius 12, shadowLength 6. The top edge
            // runs to x 158 and curves to (170,18); the arc passes through (200,48) to (230,18),
            // then curves back to (242,6). width/2 is integer division, so an odd width of 401
            // also centers at 200.
            path.lineTo(width / 2 - centerRadius  - cornerRadius, shadowLength)
            path.quadTo(width / 2 - centerRadius, shadowLength, width / 2 - centerRadius, cornerRadius + shadowLength)


            // The rect is the circle around (width/2, cornerRadius + shadowLength); starting at
            // 180° with a −180° sweep traces its lower half from left to right, which forms the
            // notch.
            path.arcTo(
                RectF(
                    width / 2 - centerRadius  ,
                    cornerRadius + shadowLength   - centerRadius, width / 2 + centerRadius ,
                    cornerRadius + centerRadius  +  shadowLength
                ), 180f, -180f, false
            )


            path.quadTo(
                width / 2 + centerRadius, shadowLength,
                width / 2 + centerRadius + cornerRadius, shadowLength
            )
        }

        path.lineTo(width.toFloat(),  shadowLength)
        path.lineTo(width.toFloat(), height.toFloat())

        paint.style = Paint.Style.FILL
        // The fill uses the default color of the background tint when one is set, otherwise white.
        paint.color = backgroundTintList?.defaultColor?:Color.WHITE
        paint.maskFilter = null
        paint.isAntiAlias = true
        // The shadow's blur radius equals shadowLength with no offset, so the gap left above the
        // path holds the shadow's upper spread.
        paint.setShadowLayer(shadowLength, 0f, 0f, Color.LTGRAY)
        canvas.drawPath(path, paint)
    }

    /**
     * invalidate schedules onDraw so the path is rebuilt with or without the notch.
     */
    fun setCave(cave:Boolean){
        isCave=cave
        invalidate()
    }
}
