/*
 * Single-color version of the rotated row tiling. Rows are a tenth of the bounds' diagonal apart,
 * odd rows shift by one text width, and copies in a row leave one text width blank between them.
 * Nothing is cached: each draw rebuilds the paint from the stored fields, and the setters neither
 * invalidate nor redraw.
 */
package cn.rongcloud.watermark;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.xuexiang.xui.utils.DensityUtils;

public class WatermarkVisibleDrawable extends Drawable {

    private Paint mPaint = new Paint();

    private float mTextSize;
    private String mText;
    private int mTextColor;
    private float mRotation;

    private ShadowConfig mShadowConfig;
    private int mAlpha; // 取值范围：0-255

    @Override
    public void draw(Canvas canvas) {
        int width = getBounds().right;
        int height = getBounds().bottom;
        // For 300 x 400 bounds the diagonal is 500, giving a gap of 50 and ten rows at y = 50,
        // 100, ..., 500.
        int maxMeasure = (int) (Math.sqrt(width * width + height * height));
        mPaint.setColor(mTextColor);
        mPaint.setTextSize(DensityUtils.sp2px(mTextSize));//将sp转换为px
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Set after setColor, because setColor overwrites the paint's alpha with the color's.
        mPaint.setAlpha(mAlpha);


        // Text must be non-null here. Empty text gives width 0 and returns before the canvas is
        // touched.
        float textWidth = mPaint.measureText(mText);
        if (textWidth <= 0) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT);
        canvas.save();
        // Rotation pivots on the top-left corner, not the center.
        canvas.rotate(mRotation);
        int k = 0 ;
        // A 2202 diagonal gives a 220 px gap. The gap is at least 1 px so the loop always
        // advances.
        int gap = Math.max(1, maxMeasure / 10);
        for (int i = gap; i <= maxMeasure; i = i + gap) {
            float x =  -width;
            int a = k%2;
            k++;
            // The first row, with a = 0, starts at -width, and the next, with a = 1, starts one
            // text width later.
            x = x + a * textWidth;
            while (x < width) {
                canvas.drawText(mText, x, i, mPaint);
                // Because of this double step and the one-width shift on odd rows, copies in
                // neighbouring rows fall in alternate columns.
                x += 2 * textWidth;
            }
        }
        canvas.restore();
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
        mAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


    public void setPaint(Paint mPaint) {
        this.mPaint = mPaint;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void setShadow(ShadowConfig config) {
        mShadowConfig = config;
    }
}
