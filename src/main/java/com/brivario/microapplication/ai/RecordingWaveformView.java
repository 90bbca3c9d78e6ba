/*
 * Draws a scrolling row of bars with random heights, driven by a main-thread Handler and not by
 * any audio level. Each tick, about every 16 ms, shifts all bars left by scrollSpeed, drops bars
 * fully past the left edge and appends bars on the right until the space is filled, then redraws.
 * startAnim and stopAnim toggle the running flag and the posted tick, and detaching from the
 * window stops it. Sizes are computed in onSizeChanged, and ticks add no bars until the view has a
 * width.
 */
package com.brivario.microapplication.ai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class RecordingWaveformView extends View {

    private static final long FRAME_INTERVAL_MS = 16L;

    private final List<Bar> bars = new ArrayList<>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private float barWidth;
    private float barGap;
    private float minBarHeight;
    private float maxBarHeight;
    private float scrollSpeed;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Not laid out yet: keep polling each frame without adding bars.
            int viewWidth = getWidth();
            if (viewWidth <= 0) {
                handler.postDelayed(this, FRAME_INTERVAL_MS);
                return;
            }
            scrollLeft();
            removeOffScreenBars();
            spawnBarsFromRight(viewWidth);
            invalidate();
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public RecordingWaveformView(Context context) {
        this(context, null);
    }

    public RecordingWaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordingWaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barPaint.setColor(0xFF4A7CFF);
        barPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barWidth = dp(2f);
        barGap = dp(3f);
        minBarHeight = dp(4f);
        maxBarHeight = dp(26f);
        scrollSpeed = dp(2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bars.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        float radius = barWidth / 2f;
        for (Bar bar : bars) {
            float top = centerY - bar.height / 2f;
            float bottom = centerY + bar.height / 2f;
            canvas.drawRoundRect(bar.x, top, bar.x + barWidth, bottom, radius, radius, barPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }

    /**
     * The guard prevents a second tick chain, which would scroll twice per frame.
     */
    public void startAnim() {
        if (running) {
            return;
        }
        running = true;
        handler.post(tick);
    }

    /**
     * Safe to repeat; clears the flag and removes any pending tick so no further frame runs.
     */
    public void stopAnim() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * After reset, the next startAnim refills from the right edge, starting with one bar at
     * viewWidth.
     */
    public void reset() {
        stopAnim();
        bars.clear();
        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    private void scrollLeft() {
        for (Bar bar : bars) {
            bar.x -= scrollSpeed;
        }
    }

    private void removeOffScreenBars() {
        Iterator<Bar> iterator = bars.iterator();
        while (iterator.hasNext()) {
            Bar bar = iterator.next();
            // A bar is removed only once its right edge has passed x = 0.
            if (bar.x + barWidth < 0f) {
                iterator.remove();
            }
        }
    }

    /**
     * At density 3 the step is 6 + 9 = 15 px. An empty list gets one bar at viewWidth so that it
     * scrolls in. Otherwise bars are added every 15 px while the next slot fits. In a width of
     * 1080, a rightmost bar at 1068 gives 1083 and no bar is added; after the next 6 px scroll it
     * is at 1062, which gives 1077, and one bar is added.
     */
    private void spawnBarsFromRight(int viewWidth) {
        float step = barWidth + barGap;
        if (bars.isEmpty()) {
            bars.add(new Bar(viewWidth, randomBarHeight()));
            return;
        }
        Bar rightmost = findRightmost();
        if (rightmost == null) {
            bars.add(new Bar(viewWidth, randomBarHeight()));
            return;
        }
        while (rightmost.x + step <= viewWidth) {
            rightmost = new Bar(rightmost.x + step, randomBarHeight());
            bars.add(rightmost);
        }
    }

    private Bar findRightmost() {
        Bar rightmost = null;
        for (Bar bar : bars) {
            if (rightmost == null || bar.x > rightmost.x) {
                rightmost = bar;
            }
        }
        return rightmost;
    }

    private float randomBarHeight() {
        // Uniform between minBarHeight and maxBarHeight, that is 4 dp to 26 dp.
        return minBarHeight + random.nextFloat() * (maxBarHeight - minBarHeight);
    }

    private float dp(float value) {
        // Not rounded, so sizes keep fractional pixels.
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * x is mutable for scrolling; height is fixed when the bar is created.
     */
    private static final class Bar {
        float x;
        final float height;

        Bar(float x, float height) {
            this.x = x;
            this.height = height;
        }
    }
}
