/*
 * Computes equal spacing around RecyclerView grid items in spanCount columns. It only sets offsets
 * and draws nothing. Each column gets a share of the spacing so that every gap between
 * neighbouring items is the same. With includeEdge, the outer edges are padded as well.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Expected to be positive, because it is used as a divisor in getItemOffsets.
     */
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridDividerItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Columns come from the adapter position alone, so every item is assumed to span exactly
        // one column.
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Integer math runs left to right: (column * spacing) / spanCount. With spanCount 3
            // and spacing 30, columns 0, 1 and 2 get left/right of 30/10, 20/20 and 10/30. Each
            // inner gap is therefore right + next left = 30.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            // Only the first row gets top spacing; every row gets bottom spacing, so rows stay
            // spacing apart.
            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // With spanCount 3 and spacing 30, the left/right values are 0/20, 10/10 and 20/0,
            // which leaves outer edges flush while inner gaps stay 30.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            // Every row but the first gets top spacing, which separates rows without padding the
            // top edge.
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }
}
