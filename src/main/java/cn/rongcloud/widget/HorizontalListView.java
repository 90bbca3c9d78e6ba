/*
 * Lays adapter-supplied views out in one left-to-right row and scrolls them by shifting where each
 * child is placed, not by scrolling this view. Touch events go first to a GestureDetector whose
 * callbacks drag the row, start an OverScroller fling, or report an item click. While a fling
 * runs, computeScroll advances it on each frame. Every offset change goes through scrollByOffset,
 * which clamps the offset and requests a layout. onLayout then repositions the children that
 * onMeasure sized.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * 横向排列、可左右滑动的列表：子项按 Adapter 顺序从左到右排布，点击回调 OnItemClickListener。
 * 子项数量不多（如组织路径），每次数据变化时重建全部子 View。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Pixels the content is shifted left. It is kept within 0..getMaxScrollOffset() by
     * scrollByOffset, and onLayout clamps it again when the content shrinks or the view widens.
     */
    private int scrollOffset;
    /**
     * Child index stored by setSelection without a range check; getSelectedView passes it to
     * getChildAt, which gives null for an index with no child.
     */
    private int selectedPosition = INVALID_POSITION;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * Each notification replaces every child with a fresh view from the adapter; no existing child
     * is kept.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildChildren();
        }

        @Override
        public void onInvalidated() {
            rebuildChildren();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching the view stops a running fling. Returning true makes the detector treat
                // the gesture as handled, so its later scroll, fling and tap callbacks are
                // delivered.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging the finger left
                // gives a positive value and raises the offset, bringing later items into view.
                scrollByOffset((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling has negative velocityX but must
                // raise the offset. The fling's min and max x keep it inside
                // 0..getMaxScrollOffset().
                scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, getMaxScrollOffset(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect rect = new Rect();
                // Hit rects and event coordinates are both in this view's space. The child index
                // equals the adapter position because rebuildChildren adds one child per position,
                // in order.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        performItemClick(child, i, adapter == null ? i : adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // The observer comes off the old adapter first, so later changes in that adapter no longer
        // rebuild this view.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // New content starts at the left edge.
        scrollOffset = 0;
        rebuildChildren();
    }

    @Override
    public View getSelectedView() {
        return selectedPosition == INVALID_POSITION ? null : getChildAt(selectedPosition);
    }

    /**
     * 选中并滚动到第 position 项，使其完整可见。
     */
    @Override
    public void setSelection(int position) {
        selectedPosition = position;
        View child = getChildAt(position);
        // An index with no child is still recorded as selected, but nothing scrolls.
        if (child == null) {
            return;
        }
        // child.getLeft() already includes -scrollOffset, so adding the offset back gives the
        // child's x within the content, measured from the left padding. Example: width 300, no
        // padding, offset 0, child at left 280 and 60 wide. childLeft is 280 and childRight is
        // 340. Since 340 > 300, the row scrolls by 40 so the child's right edge meets the visible
        // edge.
        int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int childLeft = child.getLeft() + scrollOffset - getPaddingLeft();
        int childRight = childLeft + child.getWidth();
        if (childRight - scrollOffset > visibleWidth) {
            scrollByOffset(childRight - visibleWidth - scrollOffset);
        } else if (childLeft < scrollOffset) {
            scrollByOffset(childLeft - scrollOffset);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = gestureDetector.onTouchEvent(ev);
        // Every move event asks ancestors not to intercept, so a scrolling parent cannot take over
        // the drag.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The detector reports ACTION_DOWN as handled because onDown returns true, so super never
        // dispatches the down to the children. Item clicks come only from onSingleTapUp.
        return handled || super.dispatchTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the scroller is still running, the view moves to its current x and schedules
        // another frame.
        if (scroller.computeScrollOffset()) {
            scrollByOffset(scroller.getCurrX() - scrollOffset);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
                LayoutParams.WRAP_CONTENT);
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Unspecified width lets each child take its natural width. Height follows the parent
            // spec less vertical padding, with wrap_content.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // Width always equals the spec size, so a wrap_content width fills the space the parent
        // offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is the tallest child plus vertical padding, resolved against the parent's
        // spec.
        int height = resolveSize(maxChildHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int maxScroll = getMaxScrollOffset();
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        // Children sit edge to edge, starting from the left padding minus the offset. Example:
        // padding 10, offset 50 puts the first child at x = -40.
        int x = getPaddingLeft() - scrollOffset;
        int childTop = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    private void rebuildChildren() {
        // The in-layout remove and add calls skip a layout request for each view; the single
        // requestLayout below covers the whole rebuild.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // A null convertView means no view is reused, so the adapter must create every
                // child anew.
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    private void scrollByOffset(int dx) {
        // Example: max 200, offset 180, dx 50 gives 200, and dx -300 gives 0. A layout is
        // requested only when the offset really changes.
        int target = Math.max(0, Math.min(getMaxScrollOffset(), scrollOffset + dx));
        if (target != scrollOffset) {
            scrollOffset = target;
            requestLayout();
        }
    }

    private int getMaxScrollOffset() {
        // This sums measured widths, so it is 0 before the children are first measured.
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth += getChildAt(i).getMeasuredWidth();
        }
        int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: children 120 + 150 + 100 = 370 inside a 300-px view with no padding gives 70.
        // Content narrower than the view gives 0.
        return Math.max(0, contentWidth - visibleWidth);
    }
}
