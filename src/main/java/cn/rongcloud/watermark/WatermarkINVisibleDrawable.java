/*
 * Draws the text repeated in rows on a canvas rotated about its origin, for the invisible
 * watermark. Rows are a fiftieth of the bounds' diagonal apart. Odd rows shift by one text width,
 * and copies in a row sit end to end. When the text color is 0, rows take the three fixed colors
 * in turn. Setters only store values, and everything is recomputed on each draw.
 */
package cn.rongcloud.watermark;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.xuexiang.xui.utils.DensityUtils;

public class WatermarkINVisibleDrawable extends Drawable {
    private int mAlpha;
    private Paint mPaint = new Paint();
    private float mTextSize;
    private String mText;
    private int mTextColor;
    private float mRotation;
    private ShadowConfig mShadowConfig;
    private int[] textColorArray = {Color.rgb(9, 172, 28), Color.rgb(172, 28, 9), Color.rgb(28, 9, 172)};

    @Override
    public void draw(Canvas canvas) {
        // right and bottom are used as width and height, which holds only while the bounds start
        // at the origin.
        int width = getBounds().right;
        int height = getBounds().bottom;
        // Rows are laid out up to the diagonal, the longest line across the bounds, so tilted rows
        // reach farther than the height alone would.
        int maxMeasure = (int) (Math.sqrt(width * width + height * height));
        mPaint.setColor(mTextColor);
        mPaint.setTextSize(DensityUtils.sp2px(mTextSize));//将sp转换为px
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAlpha(mAlpha);


        // setText must have stored non-null text before drawing, because measureText reads it.
        // Empty text measures 0 and draws nothing.
        float textWidth = mPaint.measureText(mText);
        if (textWidth <= 0) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT);
        canvas.save();
        // Rotates in degrees about the canvas origin, the top-left corner.
        canvas.rotate(mRotation);
        int k = 0;
        // 50 rows, so a 2202 diagonal gives a gap of 44 px. The gap is at least 1 px for small
        // diagonals.
        int gap = Math.max(1, maxMeasure / 50);
        for (int i = gap; i <= maxMeasure; i = i + gap) {
            float x = -width;
            int a = k % 2;
            k++;
            // a is read before k is incremented, so the first row starts at -width and the second
            // at -width plus one text width.
            x = x + a * textWidth;
            if (mTextColor == 0) {
                // k is already incremented here, so the first row uses array index 1, the second
                // index 2 and the third index 0.
                int position = k % 3;
                mPaint.setColor(textColorArray[position]);
                // setColor replaces the paint's alpha with the color's own, so mAlpha is reapplied
                // after it.
                mPaint.setAlpha(mAlpha);
            }
            while (x < width) {
                canvas.drawText(mText, x, i, mPaint);
                // Stepping by one text width with centered alignment places the copies edge to
                // edge.
                x += textWidth;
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
        // Keeps the color's RGB and swaps in the given alpha, for example alpha 15 on black gives
        // 0x0F000000.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public void setAlpha(int alpha) {
        // No clamping is done here. Values from Watermark are already limited to 0..255 by
        // DrawableConfig.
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
