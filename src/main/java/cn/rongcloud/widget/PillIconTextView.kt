/*
 * Builds a horizontal, centred pill made of an icon and a label, inflated from a layout resource
 * into this LinearLayout. The constructor first inflates the children and looks up the icon and
 * text views. It then either applies XML attributes through parseAttrs or, when there are none,
 * the default pill background. After construction the public setters act directly on the same two
 * child views. getIconView and getTextView expose those children for anything the setters do not
 * cover.
 */
package cn.rongcloud.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.rongcloud.contact.R

/**
 * 药丸形图标+文本视图
 */
class PillIconTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Resolved once in init, after inflation; every setter reads this reference.
     */
    private val ivIcon: ImageView
    private val tvText: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER

        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.rce_layout_pill_icon_text_view, this, true)

        // These lookups must follow the inflate call, because the ids only exist under this view
        // once the layout has been attached.
        ivIcon = findViewById(R.id.iv_pill_icon)
        tvText = findViewById(R.id.tv_pill_text)

        // 解析自定义属性
        attrs?.let { parseAttrs(it) } ?: run {
            // 如果没有属性，使用默认背景
            setBackgroundResource(R.drawable.bg_pill_icon_text_view)
        }
    }

    /**
     * 解析自定义属性
     */
    private fun parseAttrs(attrs: AttributeSet) {
        // The TypedArray is recycled in the finally block, so it is released even if reading one
        // attribute throws.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PillIconTextView)
        try {
            // 图标
            val icon = typedArray.getDrawable(R.styleable.PillIconTextView_pitv_icon)
            if (icon != null) {
                ivIcon.setImageDrawable(icon)
            }

            // 文本
            val text = typedArray.getText(R.styleable.PillIconTextView_pitv_text)
            // A missing pitv_text leaves whatever text the inflated layout already gave the label.
            if (text != null) {
                tvText.text = text
            }

            // 文本颜色
            if (typedArray.hasValue(R.styleable.PillIconTextView_pitv_textColor)) {
                tvText.setTextColor(
                    typedArray.getColor(
                        R.styleable.PillIconTextView_pitv_textColor,
                        0
                    )
                )
            }

            // 文本大小
            if (typedArray.hasValue(R.styleable.PillIconTextView_pitv_textSize)) {
                // getDimension returns pixels, so the unit is set to PX to avoid scaling a second
                // time. The fallback dimension is only reached when hasValue is true.
                tvText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    typedArray.getDimension(
                        R.styleable.PillIconTextView_pitv_textSize,
                        resources.getDimension(R.dimen.rce_text_size_14)
                    )
                )
            }

            // 图标大小
            if (typedArray.hasValue(R.styleable.PillIconTextView_pitv_iconWidth) ||
                typedArray.hasValue(R.styleable.PillIconTextView_pitv_iconHeight)
            ) {
                // An absent or zero dimension reads as 0 and leaves that side of the icon
                // unchanged. For example, iconWidth=24px with no iconHeight changes only the
                // width.
                val width = typedArray.getDimensionPixelSize(
                    R.styleable.PillIconTextView_pitv_iconWidth,
                    0
                )
                val height = typedArray.getDimensionPixelSize(
                    R.styleable.PillIconTextView_pitv_iconHeight,
                    0
                )
                // No requestLayout is needed here because the view has not been laid out yet
                // during construction. The cast assumes the icon uses LinearLayout.LayoutParams.
                val params = ivIcon.layoutParams as LayoutParams
                if (width > 0) {
                    params.width = width
                }
                if (height > 0) {
                    params.height = height
                }
            }

            // 背景
            if (typedArray.hasValue(R.styleable.PillIconTextView_pitv_background)) {
                // If the attribute resolves to no drawable, the background set by LinearLayout's
                // own attributes stays in place.
                val background =
                    typedArray.getDrawable(R.styleable.PillIconTextView_pitv_background)
                if (background != null) {
                    this.background = background
                }
            } else {
                setBackgroundResource(R.drawable.bg_pill_icon_text_view)
            }
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * 设置图标
     */
    fun setIcon(drawable: Drawable?) {
        ivIcon.setImageDrawable(drawable)
    }

    /**
     * 设置图标（资源ID）
     */
    fun setIcon(resId: Int) {
        ivIcon.setImageResource(resId)
    }

    /**
     * 设置文本
     */
    fun setText(text: CharSequence?) {
        tvText.text = text
    }

    /**
     * 设置文本（资源ID）
     */
    fun setText(resId: Int) {
        tvText.setText(resId)
    }

    /**
     * 设置文本颜色
     */
    fun setTextColor(color: Int) {
        tvText.setTextColor(color)
    }

    /**
     * 设置文本大小
     */
    fun setTextSize(size: Float) {
        // The size is in raw pixels, unlike TextView.setTextSize, which uses sp. So
        // setTextSize(14f) gives 14 pixels.
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    /**
     * 设置图标大小
     */
    fun setIconSize(width: Int, height: Int) {
        // Only positive values are applied. Passing WRAP_CONTENT (-2) or 0 keeps the current
        // dimension, so setIconSize(32, -2) changes only the width.
        val params = ivIcon.layoutParams as LayoutParams
        if (width > 0) {
            params.width = width
        }
        if (height > 0) {
            params.height = height
        }
        // The layout pass is requested explicitly because the params are changed in place rather
        // than reassigned.
        ivIcon.requestLayout()
    }

    /**
     * 获取图标ImageView
     */
    fun getIconView(): ImageView = ivIcon

    /**
     * 获取文本TextView
     */
    fun getTextView(): TextView = tvText

    /**
     * 设置背景
     */
    fun setPillBackground(drawable: Drawable?) {
        background = drawable
    }

    /**
     * 设置背景资源
     */
    fun setPillBackground(resId: Int) {
        setBackgroundResource(resId)
    }
}
