// Stand-in for com.imparse.renderers.AndroidRenderContext (imparse, not served): what a rendering needs from the
// app: the theme, the width, taps on links and images, image loading, and a delegate for formula caching and code
// toolbar actions. The parameters named reserved are passed as null by every caller; this stand-in has no use
// for them.
package com.imparse.renderers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.widget.ImageView
import com.imparse.models.ImageNode

class AndroidRenderContext(
    val context: Context,
    val theme: AndroidTheme,
    /** Width to lay out for, in px; 0 to ask [widthProvider] or use the screen. */
    val maxWidth: Int,
    val onLinkTap: ((String) -> Unit)?,
    val onImageTap: ((ImageNode) -> Unit)?,
    reserved1: Any?,
    reserved2: Any?,
    reserved3: Any?,
    reserved4: Any?,
    val imageLoader: ImageLoader?,
    reserved5: Any?,
    /** A [FormulaSizeCacheDelegate] and/or [ToolbarActionDelegate]. */
    val delegate: Any?,
    reserved6: Any?,
    val widthProvider: (() -> Int?)?
) {

    val formulaCache: FormulaSizeCacheDelegate? get() = delegate as? FormulaSizeCacheDelegate
    val toolbarActions: ToolbarActionDelegate? get() = delegate as? ToolbarActionDelegate

    /** Loads images for the renderer. */
    interface ImageLoader {
        /**
         * Loads the image at [url] into [imageView] and then calls [callback] with true or false; with no image
         * view, calls [callback] with the Bitmap, or null on failure.
         */
        fun loadImage(url: String, imageView: ImageView?, callback: @JvmSuppressWildcards (Any?) -> Unit)
    }

    /** Keeps rendered formulas and their sizes between renderings. */
    interface FormulaSizeCacheDelegate {
        fun getFormulaImage(cacheKey: String): Bitmap?
        fun saveFormulaImage(image: Bitmap, cacheKey: String)
        fun getCachedSize(cacheKey: String): PointF?
        fun setCachedSize(size: PointF, cacheKey: String)
    }

    /** Actions of a code block's toolbar; type is the code's language. */
    interface ToolbarActionDelegate {
        fun copyContent(content: String, type: String)
        fun downloadContent(content: String, type: String, image: Bitmap?)
        fun showFullscreen(content: String, type: String, image: Bitmap?)
    }
}
