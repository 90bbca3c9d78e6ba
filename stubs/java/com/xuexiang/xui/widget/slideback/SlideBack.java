// Stand-in for XUI's com.xuexiang.xui.widget.slideback.SlideBack: swipe-back from a screen edge. A thin strip at
// the chosen edge of the activity's window catches the swipe, shows an arrow bubble that grows with it (when
// haveScroll is on) and calls the callback when the swipe is long enough on release.
package com.xuexiang.xui.widget.slideback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xuexiang.xui.widget.slideback.callback.SlideBackCallBack;

import java.util.WeakHashMap;

public final class SlideBack {

    /**
     * Swipe in from the left edge.
     */
    public static final int EDGE_LEFT = 0;
    /**
     * Swipe in from the right edge.
     */
    public static final int EDGE_RIGHT = 1;

    private static final WeakHashMap<Activity, EdgeView> REGISTERED = new WeakHashMap<>();

    private final Activity mActivity;
    private boolean mHaveScroll;
    private int mEdgeMode = EDGE_LEFT;
    private SlideBackCallBack mCallBack;

    private SlideBack(Activity activity) {
        mActivity = activity;
    }

    public static SlideBack with(Activity activity) {
        return new SlideBack(activity);
    }

    /**
     * Whether an arrow bubble follows the finger during the swipe.
     */
    public SlideBack haveScroll(boolean haveScroll) {
        mHaveScroll = haveScroll;
        return this;
    }

    /**
     * {@link #EDGE_LEFT} or {@link #EDGE_RIGHT}.
     */
    public SlideBack edgeMode(int edgeMode) {
        mEdgeMode = edgeMode;
        return this;
    }

    public SlideBack callBack(SlideBackCallBack callBack) {
        mCallBack = callBack;
        return this;
    }

    /**
     * Puts the edge strip on the activity's window, replacing one registered before for the same activity.
     */
    public SlideBack register() {
        unregister(mActivity);
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        // Any mode other than EDGE_RIGHT gives one strip at the left edge. There is no mode here
        // that watches both edges, though XUI's SlideBack also offers one.
        EdgeView edge = new EdgeView(mActivity, mEdgeMode == EDGE_RIGHT, mHaveScroll, mCallBack);
        float density = mActivity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (EdgeView.MAX_PULL_DP * density),
                ViewGroup.LayoutParams.MATCH_PARENT, mEdgeMode == EDGE_RIGHT ? Gravity.END : Gravity.START);
        decor.addView(edge, params);
        REGISTERED.put(mActivity, edge);
        return this;
    }

    public static void unregister(Activity activity) {
        EdgeView edge = REGISTERED.remove(activity);
        if (edge != null && edge.getParent() instanceof ViewGroup) {
            ((ViewGroup) edge.getParent()).removeView(edge);
        }
    }

    private static final class EdgeView extends View {
        static final float MAX_PULL_DP = 48;
        static final float EDGE_DP = 18;

        private final boolean mRight;
        private final boolean mShowArrow;
        private final SlideBackCallBack mCallBack;
        private final float mDensity;
        private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mDownX;
        private float mTouchY;
        private float mPull;
        private boolean mTracking;

        EdgeView(Context context, boolean right, boolean showArrow, SlideBackCallBack callBack) {
            super(context);
            mRight = right;
            mShowArrow = showArrow;
            mCallBack = callBack;
            mDensity = context.getResources().getDisplayMetrics().density;
            mBubblePaint.setColor(Color.argb(160, 0, 0, 0));
            mArrowPaint.setColor(Color.WHITE);
            mArrowPaint.setStyle(Paint.Style.STROKE);
            mArrowPaint.setStrokeWidth(2 * mDensity);
            mArrowPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float fromEdge = mRight ? getWidth() - x : x;
                    mTracking = fromEdge <= EDGE_DP * mDensity;
                    mDownX = event.getRawX();
                    mTouchY = event.getY();
                    mPull = 0;
                    return mTracking;
                case MotionEvent.ACTION_MOVE:
                    if (!mTracking) {
                        return false;
                    }
                    float dx = event.getRawX() - mDownX;
                    mPull = Math.max(0, Math.min(mRight ? -dx : dx, MAX_PULL_DP * mDensity));
                    mTouchY = event.getY();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (mTracking && mPull >= MAX_PULL_DP * mDensity * 0.8f && mCallBack != null) {
                        mCallBack.onSlideBack();
                    }
                    // fall through
                case MotionEvent.ACTION_CANCEL:
                    mTracking = false;
                    mPull = 0;
                    invalidate();
                    return true;
                default:
                    return mTracking;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!mShowArrow || mPull <= 0) {
                return;
            }
            float radius = mPull / 2;
            float cx = mRight ? getWidth() - radius : radius;
            canvas.drawCircle(cx, mTouchY, radius, mBubblePaint);
            float arm = radius / 3;
            Path arrow = new Path();
            float dir = mRight ? 1 : -1;
            arrow.moveTo(cx - dir * arm / 2, mTouchY - arm);
            arrow.lineTo(cx + dir * arm / 2, mTouchY);
            arrow.lineTo(cx - dir * arm / 2, mTouchY + arm);
            canvas.drawPath(arrow, mArrowPaint);
        }
    }
}
