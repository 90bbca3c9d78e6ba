/*
 * Renders text as a square QR bitmap with ZXing and can overlay a centred logo. generateQRCode
 * encodes the content into a bit matrix and paints each pixel in one of two colours.
 * generateQRCodeWithLogo copies that bitmap onto a new one and draws a scaled logo over the
 * middle. The resource-id variant turns a drawable into a bitmap first and always uses the default
 * black-on-white colours.
 */
package cn.rongcloud.rce.kit.ui.me.coroutines

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.set

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * 二维码生成工具类
 * 使用ZXing库生成二维码Bitmap
 */
object QRCodeGenerator {

    /**
     * 生成二维码Bitmap
     * @param content 要编码的内容
     * @param sizePx 二维码尺寸（像素）
     * @param color 二维码颜色
     * @param backgroundColor 背景颜色
     * @return 二维码Bitmap，如果生成失败返回null
     */
    fun generateQRCode(
        content: String,
        sizePx: Int,
        @ColorInt color: Int = Color.BLACK,
        @ColorInt backgroundColor: Int = Color.WHITE
    ): Bitmap? {
        if (content.isEmpty() || sizePx <= 0) {
            return null
        }

        return try {
            // A zero margin lets the modules reach the bitmap edges with no quiet zone, and UTF-8
            // lets non-ASCII content be encoded.
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 0
            )

            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(
                content,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                hints
            )

            val width = sizePx
            val height = sizePx
            val bitmap = createBitmap(width, height)

            // Only the sizePx by sizePx area of the matrix is read, with one pixel write per
            // point, so the cost grows with the square of sizePx.
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap[x, y] = if (bitMatrix[x, y]) color else backgroundColor
                }
            }

            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 生成带Logo的二维码Bitmap
     * @param content 要编码的内容
     * @param sizePx 二维码尺寸（像素）
     * @param logoBitmap Logo图片
     * @param logoSizeRatio Logo占二维码的比例 (0.0-1.0)
     * @param color 二维码颜色
     * @param backgroundColor 背景颜色
     * @return 二维码Bitmap，如果生成失败返回null
     */
    fun generateQRCodeWithLogo(
        content: String,
        sizePx: Int,
        logoBitmap: Bitmap? = null,
        logoSizeRatio: Float = 0.2f,
        @ColorInt color: Int = Color.BLACK,
        @ColorInt backgroundColor: Int = Color.WHITE
    ): Bitmap? {
        if (content.isEmpty() || sizePx <= 0) {
            return null
        }

        val qrCodeBitmap = generateQRCode(content, sizePx, color, backgroundColor)
            ?: return null

        if (logoBitmap == null) {
            return qrCodeBitmap
        }

        // 计算Logo尺寸和位置
        val finalLogoSizePx = (sizePx * logoSizeRatio).toInt().coerceAtLeast(1)
        // For example, sizePx 300 with ratio 0.2 gives a 60 px logo at offset 120 on both axes. A
        // ratio of 0 is raised to a 1 px logo at offset 149.
        val logoLeft = (sizePx - finalLogoSizePx) / 2
        val logoTop = (sizePx - finalLogoSizePx) / 2

        // 在二维码中心添加Logo
        val resultBitmap = createBitmap(sizePx, sizePx)
        val canvas = Canvas(resultBitmap)
        // The generated QR bitmap is drawn unchanged at the origin, and the logo is then painted
        // over the copy.
        canvas.drawBitmap(qrCodeBitmap, 0f, 0f, null)

        // 缩放Logo到指定大小
        val scaledLogo = Bitmap.createScaledBitmap(
            logoBitmap,
            finalLogoSizePx,
            finalLogoSizePx,
            false
        )

        // 在中心绘制Logo
        canvas.drawBitmap(scaledLogo, logoLeft.toFloat(), logoTop.toFloat(), null)

        // 清理资源
        if (scaledLogo != logoBitmap) {
            // createScaledBitmap can return the source itself when no resize is needed. Only a
            // separate scaled copy is recycled, so the caller's logo bitmap stays usable.
            scaledLogo.recycle()
        }

        return resultBitmap
    }

    /**
     * 从资源ID生成带Logo的二维码
     */
    fun generateQRCodeWithLogoResourceId(
        context: Context,
        content: String,
        @DrawableRes logoResourceId: Int,
        sizePx: Int,
        logoSizeRatio: Float
    ): Bitmap? {
        // Unlike the encoding step, failures while loading the logo are not caught here and
        // propagate to the caller.
        val logoBitmap = getBitmapFromDrawable(context, logoResourceId)
        return generateQRCodeWithLogo(content, sizePx, logoBitmap, logoSizeRatio)
    }

    /**
     * 从Drawable获取Bitmap
     */
    private fun getBitmapFromDrawable(context: Context, @DrawableRes drawableResId: Int): Bitmap {
        // 获取Drawable对象，确保drawable不为null
        val drawable = ContextCompat.getDrawable(context, drawableResId)!!

        // 创建Bitmap，使用Drawable的固有尺寸
        val bitmap = createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight
        )

        // 创建Canvas并设置bitmap
        val canvas = Canvas(bitmap)

        // 设置Drawable的边界
        drawable.setBounds(0, 0, canvas.width, canvas.height)

        // 在Canvas上绘制Drawable
        drawable.draw(canvas)

        // The bitmap keeps the drawable's intrinsic size. Scaling to the logo size happens later
        // in generateQRCodeWithLogo.
        return bitmap
    }
}
