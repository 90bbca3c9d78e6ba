/*
 * Gives the items of a grid RecyclerView even spacing by setting offsets per item from its column.
 * The column comes from the adapter position modulo spanCount, so every item is assumed to take
 * one span, filled in order. Each column's left and right insets are split so that neighbouring
 * insets add up to one full horizontal gap. includeEdge decides whether the outer edges and the
 * first row get spacing too.
 */
package cn.rongcloud.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int horizontalSpacing;
    private int verticalSpacing;
    private boolean includeEdge;

    /**
     * Uses the same spacing for both directions.
     */
    public GridDividerItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this(spanCount, spacing, spacing, includeEdge);
    }

    public GridDividerItemDecoration(int spanCount, int horizontalSpacing, int verticalSpacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // With 3 spans and 30px spacing: column 0 gets left 30 and right 10, column 1 gets 20
            // and 20, column 2 gets 10 and 30. Each inner gap is 10+20 or 20+10, so 30, and each
            // outer edge is 30. The division is integer, so spacing that does not divide evenly is
            // truncated.
            outRect.left = horizontalSpacing - column * horizontalSpacing / spanCount; // horizontalSpacing - column * ((1f / spanCount) * horizontalSpacing)
            outRect.right = (column + 1) * horizontalSpacing / spanCount; // (column + 1) * ((1f / spanCount) * horizontalSpacing)

            // Only the first row gets top spacing; the gaps between later rows come from the
            // bottom inset of the row above.
            if (position < spanCount) { // top edge
                outRect.top = verticalSpacing;
            }
            outRect.bottom = verticalSpacing; // item bottom
        } else {
            // Same split without the edges: with 3 spans and 30px, the left/right insets are 0/20,
            // 10/10 and 20/0, so the outer edges get nothing and each inner gap is still 30.
            outRect.left = column * horizontalSpacing / spanCount; // column * ((1f / spanCount) * horizontalSpacing)
            outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount; // horizontalSpacing - (column + 1) * ((1f /    spanCount) * horizontalSpacing)
            // Only rows after the first get top spacing, so the grid has no gap above its first
            // row.
            if (position >= spanCount) {
                outRect.top = verticalSpacing; // item top
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }
}
