// Stand-in for XUI's com.xuexiang.xui.widget.progress.loading.MiniLoadingView: a small spinner of twelve spokes
// that turns while the view is shown.
package com.xuexiang.xui.widget.progress.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MiniLoadingView extends View {

    private static final int LINE_COUNT = 12;
    private static final long FRAME_MS = 80;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.WHITE;
    private int mStep;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mStep = (mStep + 1) % LINE_COUNT;
            invalidate();
            if (mRunning) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public MiniLoadingView(Context context) {
        this(context, null);
    }

    public MiniLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes are only handed to View here, so any size or colour set in a layout is not
     * read: the spinner stays white and 32 dp until setColor is called. XUI's view reads its size
     * and colour from those attributes.
     */
    public MiniLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRunning = false;
        removeCallbacks(mTick);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateRunning();
    }

    private void updateRunning() {
        boolean shouldRun = isAttachedToWindow() && isShown();
        if (shouldRun && !mRunning) {
            mRunning = true;
            postDelayed(mTick, FRAME_MS);
        } else if (!shouldRun && mRunning) {
            mRunning = false;
            removeCallbacks(mTick);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float width = size / 12f;
        mPaint.setStrokeWidth(width);
        for (int i = 0; i < LINE_COUNT; i++) {
            int age = (mStep - i + LINE_COUNT) % LINE_COUNT;
            int alpha = 255 - age * 200 / LINE_COUNT;
            mPaint.setColor(mColor);
            mPaint.setAlpha(alpha);
            canvas.save();
            canvas.rotate(i * 360f / LINE_COUNT, cx, cy);
            canvas.drawLine(cx, cy - size / 2f + width, cx, cy - size / 4f, mPaint);
            canvas.restore();
        }
    }
}
