/*
 * Draws a square frame with a filled circle behind its children. onMeasure takes the smaller of
 * the two measured sides as the diameter and forces itself and every child to that square.
 * onLayout centres each child, and dispatchDraw paints the circle before the children draw on top.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.rongcloud.ScreenUtil;

public class CircleContainerView extends FrameLayout {
    private Context mContext;
    private int diameter;
    private Paint paint;
    /**
     * Half the diameter; both are set only in onMeasure and read by layout and drawing.
     */
    private float radius;

    public CircleContainerView(Context context) {
        super(context);
        init(context);
    }

    public CircleContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        // Fixed blue fill; nothing in this class changes it.
        paint.setColor(Color.BLUE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureDimension(widthMeasureSpec);
        int measuredHeight = measureDimension(heightMeasureSpec);
        // Example: a 200 by 120 px slot gives diameter 120 and radius 60, and the view measures
        // 120 by 120.
        diameter = Math.min(measuredWidth, measuredHeight);
        radius = (float) diameter / 2;
        setMeasuredDimension(diameter, diameter);

        // 强制所有子元素也保持相同的宽高
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = this.getChildAt(i);
            int childWidth = view.getMeasuredWidth();
            int childHeight = view.getMeasuredHeight();
            // Children are measured to the diameter, so these offsets are normally 0; they matter
            // only if a child's measured size differs.
            int mLeft = (diameter - childWidth) / 2;
            int mTop = (diameter - childHeight) / 2;
            view.layout(mLeft, mTop, mLeft + childWidth, mTop + childHeight);
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        int count = canvas.save();
        // The clip is restored before super.dispatchDraw, so children are not clipped to the
        // circle; only the circle paint is limited to the square.
        canvas.clipRect(0, 0, diameter, diameter);
        canvas.drawCircle(radius, radius, radius, paint);
        canvas.restoreToCount(count);
        super.dispatchDraw(canvas);
    }

    private int measureDimension(int origin) {
        int mode = MeasureSpec.getMode(origin);
        int size = MeasureSpec.getSize(origin);
        if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) {
            return size;
        } else {
            // With an UNSPECIFIED spec, the side falls back to 82 dp converted to pixels.
            return ScreenUtil.dip2px(mContext, 82f);
        }
    }
}
