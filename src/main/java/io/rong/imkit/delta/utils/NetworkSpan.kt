package io.rong.imkit.delta.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * An image inside rich text that is loaded from the network. It takes the size given by
 * [setDrawableSize] at once (a light placeholder is drawn until the image arrives), so the text's
 * layout does not change when the image comes. When it comes, [onLoaded] is asked whether to show
 * it; if so the text view is redrawn with it.
 */
class NetworkSpan(
    private val textView: TextView,
    private val url: String,
    private val onLoaded: (Drawable) -> Boolean
) : ReplacementSpan() {

    private var width = 0
    private var height = 0
    private var drawable: Drawable = ColorDrawable(PLACEHOLDER_COLOR)
    private var requested = false

    fun setDrawableSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        drawable.setBounds(0, 0, width, height)
        load()
    }

    private fun load() {
        if (requested || width <= 0 || height <= 0) {
            return
        }
        requested = true
        Glide.with(textView).load(url).into(object : CustomTarget<Drawable>(width, height) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                if (onLoaded(resource)) {
                    resource.setBounds(0, 0, width, height)
                    drawable = resource
                    textView.invalidate()
                }
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            // The image sits on the baseline and rises its whole height above it.
            fm.ascent = -height
            fm.descent = 0
            fm.top = fm.ascent
            fm.bottom = 0
        }
        return width
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int,
                      bottom: Int, paint: Paint) {
        load()
        canvas.save()
        canvas.translate(x, (y - height).toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }

    private companion object {
        val PLACEHOLDER_COLOR = Color.parseColor("#F0F0F0")
    }
}
