/*
 * Renders the tiled watermark text once into an offscreen bitmap the size of the bounds, then
 * draws that bitmap on each draw call until something changes. The setters and any bounds change
 * call markDirty (setAlpha only when the value differs). markDirty drops the cached bitmap, and
 * the next draw rebuilds it. Row spacing and offsets match WatermarkVisibleDrawable, but rotation
 * pivots on the bitmap center. Empty text, empty bounds or a failed build leave no bitmap, so
 * nothing is drawn.
 */
package cn.rongcloud.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.xuexiang.xui.utils.DensityUtils;

public class WatermarkVisibleDrawable2 extends Drawable {

    private Paint mPaint = new Paint();

    private float mTextSize;
    private String mText;
    private int mTextColor;
    private float mRotation;

    private ShadowConfig mShadowConfig;
    private int mAlpha; // 取值范围：0-255
    
    // 缓存的水印Bitmap
    private Bitmap mWatermarkBitmap;
    /**
     * Starts true so that the first draw builds the bitmap.
     */
    private boolean mDirty = true;

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        
        // 如果脏标记为true或缓存bitmap不存在或尺寸发生变化，则重新生成
        if (mDirty || mWatermarkBitmap == null || 
            mWatermarkBitmap.getWidth() != bounds.width() || 
            mWatermarkBitmap.getHeight() != bounds.height()) {
            generateWatermarkBitmap(bounds.width(), bounds.height());
            // Cleared even if generation left no bitmap. The null bitmap still triggers another
            // attempt on the next draw.
            mDirty = false;
        }
        
        // 绘制缓存的bitmap
        if (mWatermarkBitmap != null) {
            // mPaint composites the finished bitmap, so a paint passed to setPaint also affects
            // how the cached text is blended.
            canvas.drawBitmap(mWatermarkBitmap, bounds.left, bounds.top, mPaint);
        }
    }
    
    /**
     * 生成水印bitmap
     */
    private void generateWatermarkBitmap(int width, int height) {
        // 回收之前的bitmap
        if (mWatermarkBitmap != null && !mWatermarkBitmap.isRecycled()) {
            // The old bitmap is freed before it is replaced so two full-size bitmaps are not held
            // at once.
            mWatermarkBitmap.recycle();
        }
        
        // TextUtils.isEmpty also covers null text, so a missing text clears the cache instead of
        // failing in measureText.
        if (TextUtils.isEmpty(mText) || width <= 0 || height <= 0) {
            mWatermarkBitmap = null;
            return;
        }
        
        try {
            // 创建新的bitmap
            mWatermarkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mWatermarkBitmap);
            
            // 设置画笔
            Paint watermarkPaint = new Paint(mPaint);
            watermarkPaint.setColor(mTextColor);
            watermarkPaint.setTextSize(DensityUtils.sp2px(mTextSize));
            watermarkPaint.setTextAlign(Paint.Align.CENTER);
            watermarkPaint.setAlpha(mAlpha);
            
            int maxMeasure = (int) (Math.sqrt(width * width + height * height));
            float textWidth = watermarkPaint.measureText(mText);
            
            // 清空画布
            canvas.drawColor(Color.TRANSPARENT);
            // 应用旋转
            canvas.save();
            // Pivots on the bitmap center, unlike the other drawables, which rotate about the
            // top-left corner.
            canvas.rotate(mRotation, width / 2f, height / 2f);
            
            int k = 0;
            // The gap is kept at least 1 px so that diagonals under 10 px still end the loop.
            int gap = Math.max(1, maxMeasure / 10);
            for (int i = gap; i <= maxMeasure; i = i + gap) {
                float x = -width;
                int a = k % 2;
                k++;
                x = x + a * textWidth;
                while (x < width) {
                    canvas.drawText(mText, x, i, watermarkPaint);
                    x += 2 * textWidth;
                }
            }
            canvas.restore();
            
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building leaves no bitmap. draw then skips drawing and tries
            // again on its next call.
            mWatermarkBitmap = null;
        }
    }

    /**
     * 把Alpha应用到颜色上
     *
     * @param color 颜色
     * @param alpha Alpha数值
     * @return 应用了Alpha之后的颜色
     */
    private int applyAlphaToColor(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public void setAlpha(int alpha) {
        // Setting the same alpha again keeps the cached bitmap.
        if (mAlpha != alpha) {
            mAlpha = alpha;
            markDirty();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


    public void setPaint(Paint paint) {
        mPaint = paint;
        markDirty();
    }

    public void setText(String text) {
        mText = text;
        markDirty();
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        markDirty();
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
        markDirty();
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
        markDirty();
    }

    public void setShadow(ShadowConfig config) {
        mShadowConfig = config;
        markDirty();
    }
    
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // New bounds drop the cache. draw's size comparison is a second guard.
        markDirty();
    }
    
    /**
     * 标记需要重新绘制
     */
    private void markDirty() {
        // Does not call invalidateSelf, so the rebuilt bitmap appears only on the next draw the
        // host view triggers.
        mDirty = true;
        // 丢弃缓存的bitmap
        mWatermarkBitmap = null;
    }
}
