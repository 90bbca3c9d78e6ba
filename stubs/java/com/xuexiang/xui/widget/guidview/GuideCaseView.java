// Stand-in for XUI's com.xuexiang.xui.widget.guidview.GuideCaseView: a guide over the whole activity that dims
// the screen, leaves a hole round the focused view and shows a custom layout next to it (below when there is
// room, above otherwise).
package com.xuexiang.xui.widget.guidview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

public class GuideCaseView extends FrameLayout {

    private static final int DIM_COLOR = Color.argb(180, 0, 0, 0);

    private final Activity mActivity;
    private final View mFocusView;
    private final FocusShape mFocusShape;
    private final int mCustomLayout;
    private final OnViewInflateListener mInflateListener;
    private final boolean mFitWindows;
    private final boolean mCloseOnTouch;
    private DismissListener mDismissListener;
    /**
     * Nothing in this builder sets the tag, so both listener calls always get null; XUI's builder
     * sets it through showOnce, which also skips a guide that was shown before.
     */
    private final String mTag;

    private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mHole = new RectF();
    private View mCustomView;

    private GuideCaseView(Builder builder) {
        super(builder.mActivity);
        mActivity = builder.mActivity;
        mFocusView = builder.mFocusView;
        mFocusShape = builder.mFocusShape;
        mCustomLayout = builder.mCustomLayout;
        mInflateListener = builder.mInflateListener;
        mFitWindows = builder.mFitWindows;
        mCloseOnTouch = builder.mCloseOnTouch;
        mDismissListener = builder.mDismissListener;
        mTag = builder.mTag;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setClickable(true);
    }

    void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }

    DismissListener getDismissListener() {
        return mDismissListener;
    }

    /**
     * Adds the guide on top of the activity's window. A finishing activity or a missing window skips the guide.
     */
    public void show() {
        if (mActivity.isFinishing() || mActivity.getWindow() == null) {
            if (mDismissListener != null) {
                mDismissListener.onSkipped(mTag);
            }
            return;
        }
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        if (getParent() != null) {
            return;
        }
        if (mCustomLayout != 0) {
            mCustomView = LayoutInflater.from(getContext()).inflate(mCustomLayout, this, false);
            addView(mCustomView);
            if (mInflateListener != null) {
                mInflateListener.onViewInflated(mCustomView);
            }
        }
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the guide and reports it dismissed.
     */
    public void hide() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
            if (mDismissListener != null) {
                mDismissListener.onDismiss(mTag);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateHole();
        if (mCustomView == null) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        int childWidth = mCustomView.getMeasuredWidth();
        int childHeight = mCustomView.getMeasuredHeight();
        int childLeft = Math.max(0, Math.min((int) mHole.centerX() - childWidth / 2, width - childWidth));
        int childTop;
        if (mFocusView == null) {
            childTop = (height - childHeight) / 2;
        } else if (mHole.bottom + childHeight <= height) {
            childTop = (int) mHole.bottom;
        } else {
            childTop = Math.max(0, (int) mHole.top - childHeight);
        }
        mCustomView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    private void updateHole() {
        if (mFocusView == null) {
            mHole.setEmpty();
            return;
        }
        int[] focus = new int[2];
        int[] self = new int[2];
        mFocusView.getLocationInWindow(focus);
        getLocationInWindow(self);
        Rect rect = new Rect(focus[0] - self[0], focus[1] - self[1],
                focus[0] - self[0] + mFocusView.getWidth(), focus[1] - self[1] + mFocusView.getHeight());
        if (mFitWindows) {
            int pad = (int) (4 * getResources().getDisplayMetrics().density);
            rect.inset(-pad, -pad);
        }
        mHole.set(rect);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(DIM_COLOR);
        if (!mHole.isEmpty()) {
            if (mFocusShape == FocusShape.CIRCLE) {
                float radius = Math.max(mHole.width(), mHole.height()) / 2;
                canvas.drawCircle(mHole.centerX(), mHole.centerY(), radius, mClearPaint);
            } else {
                float radius = 8 * getResources().getDisplayMetrics().density;
                canvas.drawRoundRect(mHole, radius, radius, mClearPaint);
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCloseOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    public static class Builder {
        private final Activity mActivity;
        private View mFocusView;
        private FocusShape mFocusShape = FocusShape.CIRCLE;
        private int mCustomLayout;
        private OnViewInflateListener mInflateListener;
        private boolean mFitWindows;
        private boolean mCloseOnTouch = true;
        private DismissListener mDismissListener;
        private String mTag;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder focusOn(View view) {
            mFocusView = view;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            mFocusShape = shape;
            return this;
        }

        /**
         * The layout shown next to the hole; the listener gets it once inflated.
         */
        public Builder customView(@LayoutRes int layoutResource, OnViewInflateListener listener) {
            mCustomLayout = layoutResource;
            mInflateListener = listener;
            return this;
        }

        /**
         * Leaves a small margin round the focused view inside the hole.
         */
        public Builder fitWindowsAuto() {
            mFitWindows = true;
            return this;
        }

        /**
         * Whether a tap anywhere on the guide hides it.
         */
        public Builder closeOnTouch(boolean closeOnTouch) {
            mCloseOnTouch = closeOnTouch;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            mDismissListener = listener;
            return this;
        }

        public GuideCaseView build() {
            return new GuideCaseView(this);
        }
    }
}
