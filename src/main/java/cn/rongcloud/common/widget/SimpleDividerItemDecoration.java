/*
 * Draws a horizontal divider under the items of a RecyclerView. Each item gets a bottom offset of
 * mDividerHeight. After layout, a drawable is painted across the parent's padded width under each
 * attached child except the lowest one. The drawable is the comm_divider resource when none is
 * passed or the one passed is null, and an optional inset trims both of its ends.
 */
package cn.rongcloud.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.R;

/**
 * RecyclerView 分割线
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * One drawable is shared by every row: onDrawOver sets its bounds and draws it once per child,
     * so after a pass its bounds belong to the last child drawn.
     */
    private Drawable mDivider;
    private int mDividerHeight;//分割线高度
    /**
     * Horizontal indent in pixels taken off both ends of the divider. It stays zero in the
     * constructors that don't take it, and zero or a negative value means full width.
     */
    private int inset;

    public SimpleDividerItemDecoration(Context context, int dividerHeight) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.comm_divider);
        mDividerHeight = dividerHeight;
    }

    public SimpleDividerItemDecoration(Context context, int inset, int dividerHeight) {
        this.inset = inset;
        mDivider = ContextCompat.getDrawable(context, R.drawable.comm_divider);
        mDividerHeight = dividerHeight;
    }

    public SimpleDividerItemDecoration(Context context, Drawable drawable, int dividerHeight) {
        if (drawable == null) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.comm_divider);
        } else {
            mDivider = drawable;
        }
        mDividerHeight = dividerHeight;
    }

    public SimpleDividerItemDecoration(Context context, int inset, int dividerHeight, Drawable drawable) {
        this.inset = inset;
        if (drawable == null) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.comm_divider);
        } else {
            mDivider = drawable;
        }
        mDividerHeight = dividerHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Reserves space only below each item, with left, top and right left at zero. The gap is
        // always mDividerHeight, whatever the drawable's own height is.
        outRect.set(0, 0, 0, mDividerHeight);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stops before childCount - 1, so the lowest attached child gets no divider, and with zero
        // or one child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts at the child's bottom edge plus its bottom margin. The drawn height is the
            // drawable's intrinsic height, or mDividerHeight when it has none.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + (mDivider.getIntrinsicHeight() > 0 ? mDivider.getIntrinsicHeight() : mDividerHeight);

            // Example: with no padding, a parent width of 1080 and an inset of 32, the divider
            // runs from x = 32 to x = 1048.
            if (inset > 0) {
                mDivider.setBounds(left + inset, top, right - inset, bottom);
            } else {
                mDivider.setBounds(left, top, right, bottom);
            }

            mDivider.draw(c);
        }
    }
}
