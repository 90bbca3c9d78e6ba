/*
 * Shows a bitmap full screen with zoom and closes when the image is tapped. The Bitmap does not
 * travel in the Intent. Instead, start stores a weak reference in a companion-level map under one
 * fixed key and sends only that key as an extra. onCreate looks the key up through getBitmap and
 * finishes at once if the entry is missing, collected or recycled. Because the key is fixed, a
 * second start replaces the earlier entry. When the activity finishes, onDestroy calls
 * removeBitmap, which drops the entry and recycles the bitmap.
 */
package cn.rongcloud.rce.kit.ui.preview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView

import cn.rongcloud.BaseNoActionbarActivity
import cn.rongcloud.rce.kit.R

import com.xuexiang.xui.widget.imageview.photoview.PhotoView
import com.xuexiang.xui.widget.imageview.photoview.PhotoViewAttacher

import java.lang.ref.WeakReference

class BitmapPreviewActivity : BaseNoActionbarActivity() {

    /**
     * Key read from the launching Intent. onDestroy uses it again to evict and recycle the cached
     * bitmap.
     */
    private var bitmapKey: String? = null
    private lateinit var photoView: PhotoView

    /**
     * The cache lives in the companion, so it is shared by every instance and by each start call.
     */
    companion object {
        private const val TAG = "BitmapPreviewActivity"
        /**
         * Intent extra name. Its value is the cache key, not the bitmap itself.
         */
        private const val EXTRA_BITMAP_KEY = "bitmap_key"
        private const val EXTRA_MERMAID_KEY = "mermaid"
        private const val CACHE_TIMEOUT = 30_000L // 30秒超时

        // 静态缓存，用于存储Bitmap
        private val bitmapCache = mutableMapOf<String, WeakReference<Bitmap>>()

        // 缓存时间戳
        private val cacheTimestamps = mutableMapOf<String, Long>()

        /**
         * 启动预览页面
         */
        fun start(context: Context, bitmap: Bitmap?) {
            // A null or already recycled bitmap launches nothing.
            bitmap?.let {
                // 检查Bitmap是否有效
                if (it.isRecycled) return

                // 将Bitmap存入缓存
                bitmapCache[EXTRA_MERMAID_KEY] = WeakReference(it)
                val intent = Intent(context, BitmapPreviewActivity::class.java).apply {
                    putExtra(EXTRA_BITMAP_KEY, EXTRA_MERMAID_KEY)
                }
                // If startActivity throws, the entry is removed and the bitmap is recycled, so the
                // caller's bitmap cannot be drawn afterwards.
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // 如果启动失败，清理缓存
                    removeBitmap(EXTRA_MERMAID_KEY)
                    Log.e(TAG, "Failed to start BitmapPreviewActivity", e)
                }
            }
        }

        /**
         * 从缓存中获取Bitmap
         */
        fun getBitmap(key: String): Bitmap? {
            // Returns null for an unknown key, a reference that has been collected, or a recycled
            // bitmap.
            val weakRef = bitmapCache[key]
            if (weakRef == null) {
                return null
            }
            val bitmap = weakRef.get()
            return bitmap?.let {
                if (it.isRecycled) {
                    null
                } else {
                    it
                }
            }
        }

        /**
         * 从缓存中移除Bitmap
         */
        fun removeBitmap(key: String) {
            // Removing the entry and recycling happen together. If the reference was already
            // collected, only the entry is dropped.
            bitmapCache.remove(key)?.get()?.let {
                if (!it.isRecycled) it.recycle()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置全屏模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, the status and navigation bars are hidden through the insets
            // controller. Older versions use the full-screen window flag plus the legacy
            // immersive-sticky and hide-navigation UI flags.
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars())
                it.hide(WindowInsets.Type.navigationBars())
            }
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }

        // 创建PhotoView
        photoView = PhotoView(this).apply {
            setZoomable(true)
        }
        photoView.scaleType = ImageView.ScaleType.FIT_CENTER

        // 设置点击监听，点击图片时退出
        photoView.setOnPhotoTapListener(object : PhotoViewAttacher.OnPhotoTapListener {
            override fun onPhotoTap(view: View?, x: Float, y: Float) {
                finish()
            }

            override fun onOutsidePhotoTap() {
                // 不处理
            }
        })

        setContentView(photoView)

        // 从缓存中加载图片
        bitmapKey = intent.getStringExtra(EXTRA_BITMAP_KEY)
        // A missing key or an unusable bitmap closes the screen right away instead of leaving an
        // empty view.
        bitmapKey?.let { key ->
            val bitmap = getBitmap(key)
            if (bitmap != null && !bitmap.isRecycled) {
                photoView.setImageBitmap(bitmap)
            } else {
                Log.w(TAG, "Bitmap not found or recycled, key: $key")
                finish()
            }
        } ?: run {
            Log.w(TAG, "No bitmap key provided")
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Applies the slide-out animation after the back-triggered finish.
        overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out)
    }

    /**
     * 页面销毁时清理资源
     */
    override fun onDestroy() {
        super.onDestroy()
        // When the page is finishing, recycles the bitmap under this key, so the caller's bitmap
        // is unusable once the preview is gone.
        if (isFinishing) bitmapKey?.let { removeBitmap(it) }
        // Clears the view's reference to the bitmap, which may just have been recycled by
        // removeBitmap.
        photoView.setImageBitmap(null)
    }
}
