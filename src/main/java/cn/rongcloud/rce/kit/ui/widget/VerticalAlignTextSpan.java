/*
 * Draws a span of text so that it sits vertically centred in its line, instead of resting on the
 * baseline. The draw method and getSize both start by calling getCustomTextPaint, so width and
 * drawing use the same paint. That paint is one cached TextPaint, refreshed from the paint the
 * system passes in, and given the span's own size and colour when a size was supplied.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import com.xuexiang.xui.utils.DensityUtils;

/**
 * 通过TextSpan和Android系统绘制，实现文本的垂直居中（区别系统底部居中）
 */
public class VerticalAlignTextSpan extends ReplacementSpan {

    private TextPaint textPaint;
    private Paint newPaint;
    private int fontSizeSp;
    private int fontColor;
    private Paint.FontMetricsInt fontMetricsInt;

    /**
     * A fontSizeSp of -1 means the span draws with the incoming paint's own size and colour.
     */
    public VerticalAlignTextSpan() {
        fontSizeSp = -1;
    }

    public VerticalAlignTextSpan(int fontSizeSp, int fontColor) {
        this.fontSizeSp = fontSizeSp;
        this.fontColor = fontColor;

    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is not touched, so the span does not change the line's height metrics.
        return (int) getCustomTextPaint(paint).measureText(text, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        newPaint = getCustomTextPaint(paint);
        fontMetricsInt = newPaint.getFontMetricsInt();   //获取FontMetricsInt
        // transY is the text's centre minus the line's centre. For example, y=40, ascent=-30,
        // descent=8, top=0 and bottom=50 give (10+48)/2 - 25 = 4. Drawing at baseline 36 then puts
        // the glyph centre at 36-11=25, the middle of the line.
        int transY = (y + fontMetricsInt.ascent + y + fontMetricsInt.descent) / 2 - (top + bottom) / 2;
        canvas.drawText(text, start, end, x, y - transY, newPaint);
    }

    private TextPaint getCustomTextPaint(Paint srcPaint) {
        if (textPaint == null) {
            textPaint = new TextPaint(srcPaint);
        } else {
            // set copies every attribute from srcPaint, so size and colour from an earlier call
            // are reset before the override below.
            textPaint.set(srcPaint);
        }
        if (fontSizeSp != -1) {
            textPaint.setTextSize(DensityUtils.sp2px(fontSizeSp));
            textPaint.setColor(fontColor);
        }
        return textPaint;
    }

}
