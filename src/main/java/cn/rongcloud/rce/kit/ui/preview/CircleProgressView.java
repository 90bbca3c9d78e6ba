/*
 * Draws progress as a faint ring, an arc and a percentage, all inside the largest centred square
 * that fits the view. The setters store clamped values in volatile fields and ask for a redraw
 * through postInvalidate. onDraw reads max once and clamps progress again, so values that change
 * between the two calls still never divide by zero or overrun the ring.
 */
package cn.rongcloud.rce.kit.ui.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: a faint ring, an arc over it from the top, clockwise, for the part
 * done, and the percentage in the middle. setMax and setProgress may be called from any thread.
 */
public class CircleProgressView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    /**
     * After any setMax this is at least 1, which lets onDraw divide by it.
     */
    private volatile int max = 100;
    private volatile int progress;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(0x55FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The value that means done; values below 1 are taken as 1.
     */
    public void setMax(int max) {
        this.max = Math.max(max, 1);
        postInvalidate();
    }

    /**
     * The part done, kept between 0 and max.
     */
    public void setProgress(int progress) {
        // Clamped against max as it is at call time. If max later drops below this value, onDraw
        // clamps again.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the left padding is read, and the same inset is used on all four sides.
        float inset = arcPaint.getStrokeWidth() / 2 + getPaddingLeft();
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        // Example: a 100x80 view with a 3 px stroke and no padding gives size 80 and inset 1.5, so
        // the bounds run 11.5 to 88.5 across and 1.5 to 78.5 down.
        arcBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(arcBounds, ringPaint);
        int currentMax = max;
        int current = Math.min(progress, currentMax);
        // -90 starts the arc at 12 o'clock. Progress 25 of 100 sweeps 90 degrees clockwise.
        canvas.drawArc(arcBounds, -90, 360f * current / currentMax, false, arcPaint);
        // Integer division rounds down, so 2 of 3 shows 66%.
        String percent = (current * 100 / currentMax) + "%";
        // Moves the baseline so that the middle of the text sits on the ring's centre.
        float baseline = arcBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(percent, arcBounds.centerX(), baseline, textPaint);
    }
}
