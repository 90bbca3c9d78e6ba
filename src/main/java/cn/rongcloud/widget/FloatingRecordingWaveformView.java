/*
 * Shows a row of seven thin bars centred in the view. They pulse while the animation runs and
 * shrink to dots when it stops. startAnim posts a tick Runnable on a main-thread Handler; every 50
 * ms it advances a sine phase, recomputes barHeights and invalidates. stopAnim, also called when
 * the view is detached, cancels that chain. Pixel sizes come from dp values in onSizeChanged, so
 * they are zero until the view is first laid out.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * 悬浮录音时水平跳动的竖线波形。
 */
public class FloatingRecordingWaveformView extends View {

    /**
     * Each weight over 5 scales a bar's range, so the middle bar (5) can reach full height and the
     * 2-weight bars only 40% of it.
     */
    private static final float[] BAR_WEIGHTS = {2f, 3f, 2f, 5f, 2f, 3f, 2f};
    private static final long FRAME_INTERVAL_MS = 50L;
    private static final int COLOR_R = 0x4A;
    private static final int COLOR_G = 0x7C;
    private static final int COLOR_B = 0xFF;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The Handler uses the main looper, so ticks run on the UI thread and can call invalidate
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private float barWidth;
    private float barGap;
    private float minBarHeight;
    private float maxBarHeight;
    private float dotRadius;
    private float animPhase;
    private boolean running;

    private final float[] barHeights = new float[BAR_WEIGHTS.length];

    public FloatingRecordingWaveformView(Context context) {
        this(context, null);
    }

    public FloatingRecordingWaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingRecordingWaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barWidth = dp(1f);
        barGap = dp(2f);
        minBarHeight = dp(3f);
        maxBarHeight = dp(14f);
        dotRadius = barWidth / 2f;
        updateBarHeights();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = BAR_WEIGHTS.length;
        // At density 2 this is 7*2 + 6*4 = 38 px, centred horizontally by startX.
        float totalWidth = count * barWidth + (count - 1) * barGap;
        float startX = (getWidth() - totalWidth) / 2f;
        float centerY = getHeight() / 2f;
        int center = count / 2;

        for (int i = 0; i < count; i++) {
            float left = startX + i * (barWidth + barGap);
            float cx = left + barWidth / 2f;
            // 越靠近中间越不透明
            float alphaFactor = 1f - (Math.abs(i - center) / (float) Math.max(center, 1)) * 0.7f;
            int alpha = (int) (alphaFactor * 255);
            barPaint.setARGB(alpha, COLOR_R, COLOR_G, COLOR_B);
            if (running) {
                float h = barHeights[i];
                canvas.drawRoundRect(
                        left,
                        centerY - h / 2f,
                        left + barWidth,
                        centerY + h / 2f,
                        barWidth / 2f,
                        barWidth / 2f,
                        barPaint);
            } else {
                canvas.drawCircle(cx, centerY, dotRadius, barPaint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping first removes pending ticks so the Handler does not keep posting after the view
        // leaves the window.
        stopAnim();
        super.onDetachedFromWindow();
    }

    public void startAnim() {
        // Without this guard a second call would start a second tick chain running in parallel.
        if (running) return;
        running = true;
        handler.post(tick);
    }

    public void stopAnim() {
        running = false;
        handler.removeCallbacks(tick);
        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick already queued when stopAnim runs exits here without reposting.
            if (!running) return;
            updateBarHeights();
            invalidate();
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    private void updateBarHeights() {
        animPhase += 0.42f;
        for (int i = 0; i < BAR_WEIGHTS.length; i++) {
            float base = (BAR_WEIGHTS[i] / 5f);
            // The sine term maps to the range 0.3 to 1.0, and the 0.55 step per bar makes
            // neighbouring bars peak at different times.
            float wave = (float) Math.sin(animPhase + i * 0.55f) * 0.35f + 0.65f;
            // At density 2 (min 6, max 28), bar 0 at its lowest wave is 6 + 22*0.4*0.3 = 8.64 px
            // and bar 3 at its peak is 28 px.
            float h = minBarHeight + (maxBarHeight - minBarHeight) * base * wave;
            barHeights[i] = Math.max(minBarHeight, h);
        }
    }

    private float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
