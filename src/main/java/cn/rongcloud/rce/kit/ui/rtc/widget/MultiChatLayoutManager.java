/*
 * Lays out meeting video tiles at fixed positions computed from the display width, without
 * scrolling. onLayoutChildren reads the margins of the first item and scraps the attached views.
 * layoutItem then adds, measures and places every item in one pass. Three items, other counts up
 * to four, and more than four each use their own placement, with tiles sized from half or a third
 * of the usable width at a 9/16 ratio.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class MultiChatLayoutManager extends RecyclerView.LayoutManager {
    private int leftMargin = 0;
    private int rightMargin = 0;
    /**
     * Display width minus the first item's side margins, recomputed on each layout.
     */
    private int mScreenWidth = 0;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // With no items, any attached views are scrapped so nothing stale remains.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }
        // A pre-layout pass with nothing attached has nothing to place, so it is skipped.
        if (getChildCount() == 0 && state.isPreLayout()) {
            return;
        }
        // Only the first item's margins are read; they alone set the usable width for every tile.
        View childView = recycler.getViewForPosition(0);
        RecyclerView.LayoutParams layoutParams =
                (RecyclerView.LayoutParams) childView.getLayoutParams();
        leftMargin = layoutParams.leftMargin;
        rightMargin = layoutParams.rightMargin;
        // All attached children are scrapped so layoutItem can re-add each position from the
        // recycler.
        detachAndScrapAttachedViews(recycler);
        layoutItem(recycler);
    }

    /** 摆放item */
    private void layoutItem(RecyclerView.Recycler recycler) {
        // Uses the full display width from the system resources, not this RecyclerView's own
        // width.
        mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels - leftMargin - rightMargin;
        int itemCount = getItemCount();
        int top = 0;
        int itemWidth = 0;
        int itemHeight = 0;
        // Example: a 1080 px display with no margins gives 540 x 303 px for up to four items (540
        // * 9 / 16 truncated) and 360 x 202 px for more than four.
        if (getItemCount() > 4) {
            itemWidth = mScreenWidth / 3;
            itemHeight = itemWidth * 9 / 16;
        } else {
            itemWidth = mScreenWidth / 2;
            itemHeight = itemWidth * 9 / 16;
        }
        if (itemCount <= 4) {
            // Exactly three items get their own placement; one, two or four items fall to the
            // paired placement below.
            if(itemCount == 3){
                top = 0;
                // In these calls the second and fourth arguments (left, right) step by itemHeight
                // and the third and fifth (top, bottom) by itemWidth: position 0 spans
                // itemHeight/2 to 3*itemHeight/2 across and itemWidth to 2*itemWidth down, while
                // positions 1 and 2 sit at 0 and itemHeight across in the band 0 to itemWidth.
                for (int i = 0; i < itemCount; i++) {
                    View childView = recycler.getViewForPosition(i);
                    addView(childView);
                    measureChildWithMargins(childView, 0, 0);
                    if(i == 0){
                        top = itemHeight/2;
                        layoutDecoratedWithMargins(
                                childView,
                                top,
                                itemWidth,
                                top + itemHeight,
                                2 * itemWidth);
                    }else if(i == 1){
                        layoutDecoratedWithMargins(
                                childView,
                                0,
                                0,
                                itemHeight,
                                itemWidth);
                    }else{
                        layoutDecoratedWithMargins(
                                childView,
                                itemHeight,
                                0,
                                2 * itemHeight,
                                itemWidth);
                    }
                }
            }else{
                top = 0;
                for (int i = 0; i < itemCount; i++) {
                    View childView = recycler.getViewForPosition(i);
                    addView(childView);
                    measureChildWithMargins(childView, 0, 0);
                    // Even positions take the horizontal slot 0 to itemHeight and odd ones
                    // itemHeight to 2*itemHeight; i / 2 picks the band, so positions 2 and 3 sit
                    // at itemWidth to 2*itemWidth.
                    if(i%2 ==0){
                        top = i / 2 * itemWidth;
                        layoutDecoratedWithMargins(
                                childView,
                                0,
                                top,
                                itemHeight,
                                top + itemWidth);
                    }else{
                        top = i / 2 * itemWidth;
                        layoutDecoratedWithMargins(
                                childView,
                                itemHeight,
                                top,
                                2 * itemHeight,
                                top + itemWidth);
                    }
                }
            }
        } else {
            int left = 0;
            // Each group of three shares the band i / 3 * itemWidth. left resets on every multiple
            // of three and grows by itemHeight for the next two, so it depends on positions being
            // visited in order. Example: position 4 lies in band 1 with left itemHeight and right
            // 2*itemHeight.
            for (int i = 0; i < itemCount; i++) {
                View childView = recycler.getViewForPosition(i);
                addView(childView);
                measureChildWithMargins(childView, 0, 0);
                if(i%3 ==0){
                    left = 0;
                    layoutDecoratedWithMargins(
                            childView,
                            left,
                            i/3 * itemWidth,
                            itemHeight,
                            i/3 * itemWidth + itemWidth);
                }else{
                    left = left + itemHeight;
                    top = i / 3 * itemWidth;
                    // The right edge expression reduces to left + itemHeight.
                    layoutDecoratedWithMargins(
                            childView,
                            left,
                            top,
                            2 * itemHeight + left - itemHeight,
                            top + itemWidth);
                }
            }
        }
    }

    @Override
    public boolean canScrollVertically() {
        // The base LayoutManager returns false, so neither direction scrolls.
        return super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}
