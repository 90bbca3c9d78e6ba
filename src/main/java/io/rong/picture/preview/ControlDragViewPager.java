/*
 * ViewPager that can freeze scrollTo and blocks swipes past two configured page indices.
 * dispatchTouchEvent records the touch point on ACTION_DOWN. onInterceptTouchEvent and
 * onTouchEvent then compare each new event with the last stored point to get the movement. A
 * gesture is kept from the base pager in two cases: the current item is the left bound and the
 * finger moves right, or the current item is the right bound and the finger moves left.
 */
package io.rong.picture.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.widget.HackyViewPager;

/**
 * 控制滚动的 ViewPager
 */
public class ControlDragViewPager extends HackyViewPager {

    /**
     * When false, scrollTo does nothing and the pager keeps its current offset.
     */
    private boolean mEnableScroll = true;

    /**
     * Page indices that act as edges. Both default to 0, so until they are set, page 0 blocks
     * swipes in both directions.
     */
    private int mLeftPosition;
    private int mRightPosition;
    private int mLeftBoundary;
    private int mRightBoundary;
    private int mWidth;

    private float mLastX = -1f;
    private float mLastY = -1f;

    public ControlDragViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enableScroll) {
        mEnableScroll = enableScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        if (mEnableScroll) {
            super.scrollTo(x, y);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width without padding, used by the boundary setters. They give 0 until a measure pass
        // has run.
        mWidth = getClientWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        float curX = ev.getX();
        float curY = ev.getY();
        float difX = curX - mLastX;
        float difY = curY - mLastY;
        mLastX = curX;
        mLastY = curY;

        // difX is measured per event. Moving from x=300 to x=280 gives -20, a leftward move, which
        // is refused on the right-bound page.
        if ((getCurrentItem() == mRightPosition && difX < 0) || (getCurrentItem() == mLeftPosition && difX > 0)) {
            // at a boundary page and swiping past it
            return false;
        }

        // Example: difX 150 and difY 20 give 130, which is above 100, so the pager takes the
        // gesture from its children.
        if (Math.abs(difX) - Math.abs(difY) > 100) { // large move, intercept the event
            return true;
        }

        // An IllegalArgumentException from the base class is logged, and the event is then not
        // intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException exception) {
            SLog.e("Teams-Log", "IllegalArgumentException", exception.getMessage());
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        float curX = ev.getX();
        float curY = ev.getY();
        float difX = curX - mLastX;
        mLastX = curX;
        mLastY = curY;

        // Returning true here consumes the move, so the base pager never scrolls.
        if ((getCurrentItem() == mRightPosition && difX < 0) || (getCurrentItem() == mLeftPosition && difX > 0)) {
            // at a boundary page and swiping past it: consume without scrolling
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Resetting on ACTION_DOWN makes the first difference of a new gesture start from its own
        // touch point, not from the last point of the previous gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getX();
            mLastY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setRealLeftPosition(int relativePosition, int currPosition) {
        this.mLeftPosition = relativePosition;
        // Example: relativePosition 2, currPosition 5 and width 1080 give 3240.
        this.mLeftBoundary = (currPosition - relativePosition) * mWidth;
    }

    public void setRealRightPosition(int relativePosition, int currPosition) {
        this.mRightPosition = relativePosition;
        this.mRightBoundary = (relativePosition - currPosition) * mWidth;
    }

    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }
}
