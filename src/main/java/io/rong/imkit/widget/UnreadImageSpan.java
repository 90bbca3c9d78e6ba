package io.rong.imkit.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * A small mark after a mentioned name in a sent message: a filled grey dot once that member has read the
 * message, a blue ring while not yet. It takes the place of the character it covers.
 */
public class UnreadImageSpan extends ReplacementSpan {

    private static final int READ_COLOR = 0xFFB0B0B0;
    private static final int UNREAD_COLOR = 0xFF0088FF;

    private final boolean read;
    private final float size;

    /** textSize: the text's size in pixels; the mark is a little smaller. */
    public UnreadImageSpan(boolean read, float textSize) {
        this.read = read;
        this.size = textSize * 0.5f;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(size * 1.8f);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float centerY = y + (metrics.ascent + metrics.descent) / 2f;
        float centerX = x + size * 0.9f;
        float radius = size / 2f;
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float stroke = paint.getStrokeWidth();
        paint.setColor(read ? READ_COLOR : UNREAD_COLOR);
        paint.setStyle(read ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, size / 6f));
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(stroke);
    }
}
