// Stand-in for XUI's com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration: a coloured line of a given
// thickness between the items of a linear list.
package com.xuexiang.xui.adapter.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int mOrientation;
    private final int mDividerSpan;
    private final int mPaddingStart;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param orientation  {@link #VERTICAL} for a line below each item, {@link #HORIZONTAL} for a line to its right
     * @param dividerSpan  the thickness of the line in pixels
     * @param dividerColor the colour of the line
     */
    public DividerItemDecoration(Context context, int orientation, int dividerSpan, @ColorInt int dividerColor) {
        this(context, orientation, dividerSpan, dividerColor, 0);
    }

    /**
     * @param paddingStart how far the line starts in from the leading edge, in pixels
     */
    public DividerItemDecoration(Context context, int orientation, int dividerSpan, @ColorInt int dividerColor,
                                 int paddingStart) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation: " + orientation);
        }
        mOrientation = orientation;
        mDividerSpan = Math.max(0, dividerSpan);
        mPaddingStart = paddingStart;
        mPaint.setColor(dividerColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == VERTICAL) {
            outRect.set(0, 0, 0, mDividerSpan);
        } else {
            outRect.set(0, 0, mDividerSpan, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == VERTICAL) {
                int left = parent.getPaddingLeft() + mPaddingStart;
                int right = parent.getWidth() - parent.getPaddingRight();
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                canvas.drawRect(left, top, right, top + mDividerSpan, mPaint);
            } else {
                int top = parent.getPaddingTop() + mPaddingStart;
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                canvas.drawRect(left, top, left + mDividerSpan, bottom, mPaint);
            }
        }
    }

    private static boolean isLast(View view, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        return adapter != null && position != RecyclerView.NO_POSITION && position == adapter.getItemCount() - 1;
    }
}
