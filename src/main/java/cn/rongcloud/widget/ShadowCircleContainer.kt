/*
 * Draws a full-size background image behind a centred content image, both held in a FrameLayout.
 * Children are drawn in the order they are added, so the background sits beneath the content. The
 * content's size limits live in two fields that applyContentLayout turns into fresh centred layout
 * params. Initialisation and setContentSizePx both go through that method, so the stored limits
 * and the actual params stay in step.
 */
package cn.rongcloud.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import cn.rongcloud.common.R

/**
 * Child clipping and padding clipping are turned off, so either image may draw outside its own
 * bounds and into the container's padding.
 */
class ShadowCircleContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val bgImageView = ImageView(context)
    /**
     * This view is public, but its layout params are replaced wholesale whenever
     * applyContentLayout runs.
     */
    val contentImageView = ImageView(context)

    // 内容区域的尺寸限制，-2 表示 WRAP_CONTENT
    private var contentWidthPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * Both values accept -2 (WRAP_CONTENT), -1 (MATCH_PARENT) or a pixel size.
     */
    private var contentHeightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    init {
        // 不裁切子视图及内边距区域
        clipChildren = false
        clipToPadding = false

        // 背景视图配置
        bgImageView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        bgImageView.scaleType = ImageView.ScaleType.FIT_XY
        addView(bgImageView)

        // 内容视图配置（先应用一次默认布局）
        applyContentLayout()
        contentImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(contentImageView)

        // 解析 xml 属性
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowCircleContainer)

            val bgRes = typedArray.getResourceId(R.styleable.ShadowCircleContainer_shadowBackground, 0)
            val contentRes = typedArray.getResourceId(R.styleable.ShadowCircleContainer_contentSrc, 0)
            val padding = typedArray.getDimensionPixelSize(R.styleable.ShadowCircleContainer_contentPadding, 0)
            // A default of 6 maps to CENTER_CROP in mapScaleType, which matches the scale type set
            // just above.
            val scaleTypeIndex = typedArray.getInt(R.styleable.ShadowCircleContainer_contentScaleType, 6)

            // 读取尺寸限制（像素），-2 表示 WRAP_CONTENT
            contentWidthPx = typedArray.getLayoutDimension(R.styleable.ShadowCircleContainer_contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            contentHeightPx = typedArray.getLayoutDimension(R.styleable.ShadowCircleContainer_contentHeight, ViewGroup.LayoutParams.WRAP_CONTENT)

            typedArray.recycle()

            // 应用尺寸限制到真实布局参数
            applyContentLayout()

            if (bgRes != 0) bgImageView.setImageResource(bgRes)
            if (contentRes != 0) contentImageView.setImageResource(contentRes)

            // The padding shrinks the drawable area inside the content view. For example, a 48px
            // content size with 8px padding leaves 32px for the image. With WRAP_CONTENT, the
            // padding is added to the drawable's size instead.
            setContentPadding(padding)
            contentImageView.scaleType = mapScaleType(scaleTypeIndex)
        }
    }

    // 根据当前尺寸限制更新 contentImageView 的布局参数
    private fun applyContentLayout() {
        // A new params object is assigned rather than the existing one being edited; assigning
        // params through setLayoutParams also requests a new layout.
        val lp = LayoutParams(contentWidthPx, contentHeightPx)
        lp.gravity = Gravity.CENTER
        contentImageView.layoutParams = lp
    }

    // 辅助方法：安全转换 Int 到 ScaleType，未知值使用 CENTER_CROP
    private fun mapScaleType(value: Int): ImageView.ScaleType {
        // Values outside 0–7 fall back to CENTER_CROP.
        return when(value) {
            0 -> ImageView.ScaleType.MATRIX
            1 -> ImageView.ScaleType.FIT_XY
            2 -> ImageView.ScaleType.FIT_START
            3 -> ImageView.ScaleType.FIT_CENTER
            4 -> ImageView.ScaleType.FIT_END
            5 -> ImageView.ScaleType.CENTER
            6 -> ImageView.ScaleType.CENTER_CROP
            7 -> ImageView.ScaleType.CENTER_INSIDE
            else -> ImageView.ScaleType.CENTER_CROP
        }
    }

    // ==========================================
    // 公开方法 (可动态修改)
    // ==========================================

    /** 设置外圈背景 */
    fun setShadowBackgroundResource(res: Int) {
        bgImageView.setImageResource(res)
    }

    /** 设置内容图标 */
    fun setContentImageResource(res: Int) {
        contentImageView.setImageResource(res)
    }

    fun setContentImageDrawable(d: Drawable?) {
        contentImageView.setImageDrawable(d)
    }

    fun setContentImageBitmap(bm: Bitmap?) {
        contentImageView.setImageBitmap(bm)
    }

    /** 设置内容图标内缩 */
    fun setContentPadding(pxValue: Int) {
        contentImageView.setPadding(pxValue, pxValue, pxValue, pxValue)
    }

    /** 设置内容缩放类型 */
    fun setContentScaleType(scaleType: ImageView.ScaleType) {
        contentImageView.scaleType = scaleType
    }

    /**
     * 设置内容区域尺寸（像素），-2 表示 WRAP_CONTENT
     */
    fun setContentSizePx(widthPx: Int, heightPx: Int) {
        // The values are passed through unchecked, so 0 collapses that side of the content view
        // and -1 fills the container.
        contentWidthPx = widthPx
        contentHeightPx = heightPx
        applyContentLayout()
    }

    /** 清除内容尺寸限制（恢复为 WRAP_CONTENT） */
    fun clearContentSizeLimit() {
        contentWidthPx = ViewGroup.LayoutParams.WRAP_CONTENT
        contentHeightPx = ViewGroup.LayoutParams.WRAP_CONTENT
        applyContentLayout()
    }
}
