/*
 * Places a header above and a footer below one content child, and shifts all of them by a shared
 * offset: positive pulls down, negative pulls up. onInterceptTouchEvent decides when a vertical
 * drag belongs to the layout. onTouchEvent turns that drag into an offset and a pull state, and
 * release() then either starts refreshing or loading (calling the listener) or animates back to
 * zero. Every state change goes through setState, which tells the header, the footer or both.
 * Setters return this so calls can be chained.
 */
package io.rong.imkit.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import io.rong.imkit.widget.refresh.api.RefreshComponent;
import io.rong.imkit.widget.refresh.api.RefreshLayout;
import io.rong.imkit.widget.refresh.constant.RefreshState;
import io.rong.imkit.widget.refresh.listener.OnLoadMoreListener;
import io.rong.imkit.widget.refresh.listener.OnRefreshListener;

/**
 * Pull-to-refresh around one scrolling content view (its first child that is not the header or footer).
 * Pulled down while the content is at its top it shows the header and, released far enough, refreshes;
 * pulled up at its end it shows the footer and loads more. Both stay shown until the owner finishes them.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    /**
     * Finger travel is halved into offset: a 100-pixel drag moves the content 50 pixels.
     */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Duration of the linear slide in animateOffsetTo.
     */
    private static final int ANIMATION_MS = 200;

    /**
     * Either component may be null. Without a header, pulling down never starts; without a footer,
     * pulling up never starts.
     */
    private RefreshComponent header;
    private RefreshComponent footer;
    /**
     * Cached result of content(), looked up again whenever it is null or no longer a child of this
     * layout.
     */
    private View content;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;

    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private boolean enableOverScrollDrag = true;
    private boolean enableLoadMoreWhenContentNotFull = true;
    /**
     * When this is set together with noMoreData, the footer is laid out just below the content,
     * and the content is measured shorter by the footer's height.
     */
    private boolean footerFollowWhenNoMoreData;
    /**
     * Blocks pulling up entirely. It also makes setState report None to the footer as NoMoreData.
     */
    private boolean noMoreData;
    private RefreshState state = RefreshState.None;

    /**
     * Minimum vertical travel, in pixels, before a move counts as a drag.
     */
    private final int touchSlop;
    /**
     * Y position at ACTION_DOWN; total travel measured from it is compared against touchSlop.
     */
    private float downY;
    /**
     * Y position of the last handled move; onTouchEvent applies only the travel since this point.
     */
    private float lastY;
    private boolean dragging;
    /**
     * Current pixel shift of the content and header. The footer shifts by it too, unless it
     * follows the content.
     */
    private float offset;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // ---------------------------------------------------------------- setup

    public SmartRefreshLayout setRefreshHeader(RefreshComponent header) {
        // The old header view is removed first; otherwise content(), which now skips only the new
        // header, could take the old header view as the content.
        if (this.header != null) {
            removeView(this.header.getView());
        }
        this.header = header;
        addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A new header always starts out showing None.
        header.onStateChanged(RefreshState.None);
        return this;
    }

    public SmartRefreshLayout setRefreshFooter(RefreshComponent footer) {
        if (this.footer != null) {
            removeView(this.footer.getView());
        }
        this.footer = footer;
        addView(footer.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A footer set after setNoMoreData(true) shows NoMoreData at once.
        footer.onStateChanged(noMoreData ? RefreshState.NoMoreData : RefreshState.None);
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        this.enableRefresh = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        this.enableLoadMore = enabled;
        return this;
    }

    /** Whether the content may be pulled past its ends even when refreshing and loading are off. */
    public SmartRefreshLayout setEnableOverScrollDrag(boolean enabled) {
        this.enableOverScrollDrag = enabled;
        return this;
    }

    /** Whether the content springs back after being flung past its ends (it always does here). */
    public SmartRefreshLayout setEnableOverScrollBounce(boolean enabled) {
        return this;
    }

    /** Whether nested scrolling children take part in the pull. */
    public SmartRefreshLayout setEnableNestedScroll(boolean enabled) {
        setNestedScrollingEnabled(enabled);
        return this;
    }

    /** Whether the "no more data" footer stays shown under the content. */
    public SmartRefreshLayout setEnableFooterFollowWhenNoMoreData(boolean enabled) {
        this.footerFollowWhenNoMoreData = enabled;
        // A relayout is needed because footerFollows changes both the content height in onMeasure
        // and the footer position in onLayout.
        requestLayout();
        return this;
    }

    /** Whether pulling up loads more even when the content doesn't fill the view. */
    public SmartRefreshLayout setEnableLoadMoreWhenContentNotFull(boolean enabled) {
        this.enableLoadMoreWhenContentNotFull = enabled;
        return this;
    }

    // ---------------------------------------------------------------- state

    /** Shows the header as refreshing without telling the refresh listener. */
    public boolean autoRefreshAnimationOnly() {
        // Refuses while refreshing or loading and when there is no header. The return value tells
        // whether the animation started.
        if (header == null || state == RefreshState.Refreshing || state == RefreshState.Loading) {
            return false;
        }
        setState(RefreshState.Refreshing);
        // Slides down to the header's height so the whole header is visible.
        animateOffsetTo(headerHeight());
        return true;
    }

    @Override
    public SmartRefreshLayout finishRefresh() {
        // Does nothing unless refreshing, so a late or repeated call cannot end a load that is in
        // progress.
        if (state == RefreshState.Refreshing) {
            setState(RefreshState.None);
            animateOffsetTo(0);
        }
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore() {
        return finishLoadMore(true);
    }

    @Override
    public SmartRefreshLayout finishLoadMore(boolean success) {
        if (state == RefreshState.Loading) {
            setState(RefreshState.None);
            animateOffsetTo(0);
        }
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMoreWithNoMoreData() {
        finishLoadMore(true);
        return setNoMoreData(true);
    }

    @Override
    public SmartRefreshLayout setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        // While loading, the footer keeps its Loading text. The flag takes effect once the load
        // finishes, because setState then turns None into NoMoreData.
        if (footer != null && state != RefreshState.Loading) {
            footer.onStateChanged(noMoreData ? RefreshState.NoMoreData : RefreshState.None);
        }
        // Relayout, since footerFollows depends on noMoreData.
        requestLayout();
        return this;
    }

    public RefreshState getState() {
        return state;
    }

    /**
     * Sends each state to the component it concerns. Pull-up states never reach the header,
     * pull-down states never reach the footer, and None and NoMoreData reach both. For the footer,
     * None becomes NoMoreData while the flag is set, so a pull-down that springs back leaves the
     * no-more text in place.
     */
    private void setState(RefreshState newState) {
        state = newState;
        if (header != null && newState != RefreshState.PullUpToLoad && newState != RefreshState.ReleaseToLoad
                && newState != RefreshState.Loading) {
            header.onStateChanged(newState);
        }
        if (footer != null && newState != RefreshState.PullDownToRefresh && newState != RefreshState.ReleaseToRefresh
                && newState != RefreshState.Refreshing) {
            footer.onStateChanged(newState == RefreshState.None && noMoreData ? RefreshState.NoMoreData : newState);
        }
    }

    // ---------------------------------------------------------------- layout

    private View content() {
        // Takes the first child that is neither the header view nor the footer view, or null if
        // there is none.
        if (content == null || content.getParent() != this) {
            content = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if ((header == null || child != header.getView()) && (footer == null || child != footer.getView())) {
                    content = child;
                    break;
                }
            }
        }
        return content;
    }

    private int headerHeight() {
        // The measured height is floored at 1, so the release threshold and the refresh offset are
        // never 0, even before the header has been measured.
        return header == null ? 0 : Math.max(header.getView().getMeasuredHeight(), 1);
    }

    private int footerHeight() {
        return footer == null ? 0 : Math.max(footer.getView().getMeasuredHeight(), 1);
    }

    /**
     * When true, the footer is pinned under the unshifted content instead of sliding with the
     * offset.
     */
    private boolean footerFollows() {
        return footer != null && noMoreData && footerFollowWhenNoMoreData;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The header and footer are measured before the content, so a following footer's height is
        // known when the content height is reduced.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == content()) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        View content = content();
        if (content != null) {
            // The content gets exactly the remaining height. A 1000-pixel layout with 20 pixels of
            // padding top and bottom and a 60-pixel following footer gives 900, and the result is
            // clamped at 0.
            int contentHeight = height - getPaddingTop() - getPaddingBottom()
                    - (footerFollows() ? footer.getView().getMeasuredHeight() : 0);
            content.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(),
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.EXACTLY));
        }
        // Takes the spec sizes whatever their mode, so wrap_content gets the full size of an
        // AT_MOST spec.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // The offset is rounded to whole pixels. The header sits directly above the content's
        // shifted top, so the two move together.
        int shift = Math.round(offset);
        View content = content();
        int contentBottom = top;
        if (content != null) {
            content.layout(left, top + shift, left + content.getMeasuredWidth(),
                    top + shift + content.getMeasuredHeight());
            // contentBottom ignores the shift, so a following footer stays put while the content
            // slides.
            contentBottom = top + content.getMeasuredHeight();
        }
        if (header != null) {
            View view = header.getView();
            view.layout(left, top + shift - view.getMeasuredHeight(), left + view.getMeasuredWidth(), top + shift);
        }
        if (footer != null) {
            View view = footer.getView();
            // A non-following footer moves with the offset. With 1000 pixels of content and a
            // 60-pixel footer, it is laid out at 1000 and slides up to 940 when the offset is -60.
            int footerTop = footerFollows() ? contentBottom : contentBottom + shift;
            view.layout(left, footerTop, left + view.getMeasuredWidth(), footerTop + view.getMeasuredHeight());
        }
    }

    /**
     * Each change requests a full layout; children are placed again by onLayout, not translated.
     */
    private void setOffset(float value) {
        offset = value;
        requestLayout();
        invalidate();
    }

    /**
     * The first step runs via post, and each later step runs on the next animation frame until the
     * fraction reaches 1, which sets the exact target. For example, 100 ms into a slide from 0 to
     * 120 the offset is 60.
     */
    private void animateOffsetTo(final float target) {
        final float start = offset;
        final long begin = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                float fraction = Math.min(1f, (System.currentTimeMillis() - begin) / (float) ANIMATION_MS);
                setOffset(start + (target - start) * fraction);
                if (fraction < 1f) {
                    postOnAnimation(this);
                }
            }
        });
    }

    // ---------------------------------------------------------------- touch

    private boolean canPullDown() {
        View content = content();
        // Pulling down needs a header, content that cannot scroll further up, and either a refresh
        // that can fire or over-scroll dragging.
        return (enableRefresh && refreshListener != null || enableOverScrollDrag) && header != null
                && content != null && !content.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        View content = content();
        // Pulling up is refused while the content can still scroll down, or when there is no more
        // data.
        if (content == null || footer == null || noMoreData || content.canScrollVertically(1)) {
            return false;
        }
        // Content that cannot scroll either way does not fill the view, and this option refuses
        // the pull for it.
        if (!enableLoadMoreWhenContentNotFull && !content.canScrollVertically(-1)) {
            return false;
        }
        return enableLoadMore && loadMoreListener != null || enableOverScrollDrag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // No drag is claimed while refreshing or loading; touches pass to the content.
        if (state == RefreshState.Refreshing || state == RefreshState.Loading) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                // Travel beyond the slop, measured from the down point, claims the gesture only in
                // a direction that can pull. lastY is reset at that point so the slop is not added
                // to the offset.
                if (Math.abs(dy) > touchSlop && (dy > 0 && canPullDown() || dy < 0 && canPullUp())) {
                    dragging = true;
                    lastY = event.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a claimed drag, the default view handling applies.
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // For example, with an offset of 30 and a 40-pixel move down: 30 + 40 × 0.5 = 50.
                float next = offset + (y - lastY) * DRAG_RATE;
                lastY = y;
                // Crossing zero into a direction that cannot pull is clamped to 0, so a drag can
                // reverse only into a pull that is allowed.
                if (offset >= 0 && next < 0 && !canPullUp() || offset <= 0 && next > 0 && !canPullDown()) {
                    next = 0;
                }
                setOffset(next);
                if (next > 0) {
                    // ReleaseToRefresh needs the whole header shown and a refresh that can fire; a
                    // pure over-scroll drag stays in PullDownToRefresh and springs back when
                    // released.
                    setState(next >= headerHeight() && enableRefresh && refreshListener != null
                            ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                } else if (next < 0) {
                    setState(-next >= footerHeight() && enableLoadMore && loadMoreListener != null
                            ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                release();
                return true;
            default:
                return true;
        }
    }

    /**
     * The ReleaseTo states are only set when the matching listener is non-null, so the listener
     * calls below always have one.
     */
    private void release() {
        if (state == RefreshState.ReleaseToRefresh) {
            setState(RefreshState.Refreshing);
            animateOffsetTo(headerHeight());
            // State and offset are set before the listener runs, so a listener that calls
            // finishRefresh right away sees Refreshing and ends it.
            refreshListener.onRefresh(this);
        } else if (state == RefreshState.ReleaseToLoad) {
            setState(RefreshState.Loading);
            animateOffsetTo(-footerHeight());
            loadMoreListener.onLoadMore(this);
        } else {
            setState(RefreshState.None);
            animateOffsetTo(0);
        }
    }
}
