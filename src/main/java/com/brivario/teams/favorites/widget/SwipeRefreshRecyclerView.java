/*
 * Adds paging and item taps to a RecyclerView. A scroll listener runs checkLoadMore on each
 * downward scroll. When the list cannot scroll further, no page is pending and more may exist, it
 * sets the loading flag and calls onLoadMore. loadMoreFinish clears that flag, so the owner must
 * call it after every page or no later page is asked for. Taps and long presses on items come from
 * a gesture detector. That detector is fed by a touch listener that only watches, and it is
 * created the first time either item listener is set.
 */
package com.brivario.teams.favorites.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that pages: when the list is scrolled to its last item and more may be there, the
 * LoadMoreListener is asked for the next page once; loadMoreFinish reports that page. It also
 * reports taps and long presses on items whose own views do not handle them.
 */
public class SwipeRefreshRecyclerView extends RecyclerView {

    /**
     * Called on a scroll callback, at most once until loadMoreFinish ends that page.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }

    private LoadMoreListener loadMoreListener;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * True from onLoadMore until loadMoreFinish.
     */
    private boolean loading;
    /**
     * Starts true so the first scroll to the end asks for a page. Once it is false, nothing is
     * asked until loadMoreFinish sets it true again.
     */
    private boolean hasMore = true;
    private GestureDetector gestureDetector;

    public SwipeRefreshRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public SwipeRefreshRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRefreshRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only scrolls toward the end (dy > 0) are checked. Scrolling back up, or a layout
                // pass with dy 0, never asks for a page.
                if (dy > 0) {
                    checkLoadMore();
                }
            }
        });
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * Ends the page that was asked for.
     *
     * @param dataEmpty the page brought nothing: no more pages are asked for
     * @param hasMore   more pages may follow
     */
    public void loadMoreFinish(boolean dataEmpty, boolean hasMore) {
        loading = false;
        // For example, (false, true) keeps paging on, while (true, true) and (false, false) both
        // stop it.
        this.hasMore = !dataEmpty && hasMore;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        // The detector is created only once, whichever listener is set first.
        ensureGestureDetector();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
        ensureGestureDetector();
    }

    private void checkLoadMore() {
        // canScrollVertically(1) is false only when the last item is fully reached.
        if (loading || !hasMore || loadMoreListener == null || canScrollVertically(1)) {
            return;
        }
        // The flag is set before the listener runs, so a scroll caused inside onLoadMore cannot
        // ask for the same page twice.
        loading = true;
        loadMoreListener.onLoadMore();
    }

    private void ensureGestureDetector() {
        if (gestureDetector != null) {
            return;
        }
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                // A child with its own click listener handles the tap itself and is skipped.
                if (child == null || onItemClickListener == null || child.hasOnClickListeners()) {
                    return false;
                }
                int position = getChildAdapterPosition(child);
                // NO_POSITION means the view no longer maps to an adapter item, for example one
                // being removed.
                if (position == NO_POSITION) {
                    return false;
                }
                onItemClickListener.onItemClick(child, position);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                // Long-clickable children handle their own long press and are skipped.
                if (child == null || onItemLongClickListener == null || child.isLongClickable()) {
                    return;
                }
                int position = getChildAdapterPosition(child);
                if (position != NO_POSITION) {
                    onItemLongClickListener.onItemLongClick(child, position);
                }
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Returning false lets every event go on to the children and to scrolling. The
                // detector only observes them.
                gestureDetector.onTouchEvent(e);
                return false;
            }
        });
    }
}
