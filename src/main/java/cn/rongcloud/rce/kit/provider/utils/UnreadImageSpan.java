package cn.rongcloud.rce.kit.provider.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

/**
 * Put over the character after an @mention in a sent message that asked for read receipts: a small
 * mark, vertically centred on the text, telling whether the mentioned person has read it (a filled
 * grey dot) or not yet (a blue ring).
 */
public class UnreadImageSpan extends ReplacementSpan {

    private static final int READ_COLOR = 0xFFC7C7CC;
    private static final int UNREAD_COLOR = 0xFF0088FF;

    private final boolean read;

    public UnreadImageSpan(boolean read) {
        this.read = read;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The mark is half the text size across, with a quarter of the text size on each side.
        return Math.round(paint.getTextSize());
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, @NonNull Paint paint) {
        float textSize = paint.getTextSize();
        float radius = textSize / 4;
        float centerX = x + textSize / 2;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float centerY = y + (metrics.ascent + metrics.descent) / 2;
        Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (read) {
            markPaint.setStyle(Paint.Style.FILL);
            markPaint.setColor(READ_COLOR);
            canvas.drawCircle(centerX, centerY, radius, markPaint);
        } else {
            float stroke = Math.max(1f, textSize / 12);
            markPaint.setStyle(Paint.Style.STROKE);
            markPaint.setStrokeWidth(stroke);
            markPaint.setColor(UNREAD_COLOR);
            canvas.drawCircle(centerX, centerY, radius - stroke / 2, markPaint);
        }
    }
}
