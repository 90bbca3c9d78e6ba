/*
 * Lays out children left to right in wrapping rows. onMeasure computes a rectangle for each child
 * and stores them in the children list, then onLayout applies those rectangles by index, so a
 * measure pass must precede layout with the same child count. A child starts a new row when its
 * margins plus width would pass the measured width, and each new row begins at the lowest child
 * bottom so far.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AutoSizeTagLayout extends ViewGroup {
    /**
     * Holds one {left, top, right, bottom} array per child in child order, rebuilt on every
     * measure pass.
     */
    private List<int[]> children = new ArrayList<>();

    public AutoSizeTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myLayoutHeight = 0;
        // Called first so that getMeasuredWidth below holds the wrap limit: the spec size for
        // EXACTLY or AT_MOST, and only the minimum width for UNSPECIFIED.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        children.clear();
        int childCount = getChildCount();
        int offsetX = 0;
        int offsetY = 0;
        // 已使用的高度（当前行底部）
        int usedHeight = 0;
        int maxLineWidth = 0;
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            // Children must carry LinearLayout.LayoutParams; any other params type makes this cast
            // throw.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) childView.getLayoutParams();
            int childUsedWidth = lp.leftMargin + lp.rightMargin + childView.getMeasuredWidth();
            int childUsedHeight = lp.topMargin + lp.bottomMargin + childView.getMeasuredHeight();

            if (i == 0) {
                myLayoutHeight = childUsedHeight;
            }

            boolean isNewLine = false;
            // Example: with a 300 px width, offsetX at 250 and a child needing 80 px, the child
            // moves to x 0 on a new row whose top is the lowest bottom so far.
            if (offsetX + childUsedWidth > getMeasuredWidth()) {//超额了
                //新的一行
                isNewLine = true;
                //更新View高度
                myLayoutHeight = usedHeight + childUsedHeight;
                //又起点开始的
                offsetX = 0;
                //新行Y偏移量
                offsetY = usedHeight;
            }

            // usedHeight tracks the lowest bottom of any child so far, so a tall child in one row
            // pushes the next row below it.
            usedHeight = Math.max(usedHeight, offsetY + childUsedHeight);
            myLayoutHeight = usedHeight;

            int localLeft = offsetX + lp.leftMargin;
            int localTop = offsetY + lp.topMargin;
            //生成
            int[] rect = new int[4];
            rect[0] = localLeft;
            rect[1] = localTop;
            rect[2] = localLeft + childView.getMeasuredWidth();
            rect[3] = localTop + childView.getMeasuredHeight();

            children.add(rect);

            //下个View的X
            offsetX += lp.leftMargin + childView.getMeasuredWidth() + lp.rightMargin;
            //存储行最大宽度
            maxLineWidth = Math.max(offsetX, maxLineWidth);
        }

        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

        // Exact specs override the computed size; otherwise the width is the widest row and the
        // height is the bottom of the last row, and both are 0 with no children.
        if (modeHeight == MeasureSpec.EXACTLY)
            myLayoutHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (modeWidth == MeasureSpec.EXACTLY)
            maxLineWidth = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(maxLineWidth, myLayoutHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            // Relies on children holding one rect per current child; a child added between measure
            // and layout would have no entry here.
            int[] rect = children.get(i);
            childView.layout(rect[0], rect[1], rect[2], rect[3]);
        }
    }

}
