/*
 * Draws a white arc of 270 degrees inside the largest square that fits within the padding, turning
 * it once every TURN_MS milliseconds of wall-clock time. Each onDraw works out the start angle
 * from the current time and, while the view is visible, asks for the next frame. The animation
 * therefore runs for as long as the view keeps being drawn, with no separate start or stop call.
 */
package io.rong.imkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A turning ring that tells something is loading while it is shown. */
public class CircleProgressView extends View {

    private static final long TURN_MS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // A view with no room inside its padding draws nothing and asks for no further frame.
        if (size <= 0) {
            return;
        }
        // The stroke grows with the size but never drops below 2 px; for example, a 48 px square
        // gives 4 px. The arc's bounds are inset by one stroke width on each side.
        float stroke = Math.max(2f, size / 12f);
        paint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke;
        bounds.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        // For example, at a time whose remainder is 250 ms, the arc starts at 90 degrees.
        float start = (System.currentTimeMillis() % TURN_MS) * 360f / TURN_MS;
        canvas.drawArc(bounds, start, 270, false, paint);
        // Frames are requested only while the view is VISIBLE; the next draw that finds it visible
        // resumes them.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
