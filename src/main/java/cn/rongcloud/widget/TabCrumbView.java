/*
 * A horizontal scroll strip whose single LinearLayout child gets one piece per addPiece call, in
 * call order. Each piece holds a dot view and a single-line TextView. Its click handler reads the
 * listener field at click time, so the listener can be set before or after pieces are added.
 * setRootPiece empties the strip before adding its piece. scrollToChildByPosition posts its work
 * so it runs after pending layout.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 横向可滚动的页签条。每个页签是一个 LinearLayout：第 0 个子 View 为小圆点，第 1 个为 TextView；
 * 点击页签回调该页签的 key。
 */
public class TabCrumbView extends HorizontalScrollView {

    private final LinearLayout container;
    private OnPieceClickListener onPieceClickListener;

    public interface OnPieceClickListener {
        void onPieceClick(Object pieceKey);
    }

    /**
     * 页签对应的数据：名称与序号。
     */
    public static class CrumbNode {
        public String name;
        public int id;

        public CrumbNode(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    public TabCrumbView(Context context) {
        this(context, null);
    }

    public TabCrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        // HorizontalScrollView takes only one direct child. Its wrap_content width lets the row
        // grow past the viewport and scroll.
        addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 清空已有页签并设置第一个页签。
     */
    public void setRootPiece(String text, Object pieceKey) {
        container.removeAllViews();
        addPiece(text, pieceKey);
    }

    public void addPiece(String text, final Object pieceKey) {
        Context context = getContext();
        LinearLayout piece = new LinearLayout(context);
        piece.setOrientation(LinearLayout.HORIZONTAL);
        piece.setGravity(Gravity.CENTER_VERTICAL);
        int horizontalPadding = dp(12);
        piece.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        // The dot has no background here, so it draws nothing unless a caller styles it, for
        // example through getPieceView(i) and its child 0.
        View point = new View(context);
        LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(dp(4), dp(4));
        pointParams.rightMargin = dp(6);
        piece.addView(point, pointParams);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        piece.addView(textView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Each piece keeps its own key, and a click reports that key.
        piece.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPieceClickListener != null) {
                    onPieceClickListener.onPieceClick(pieceKey);
                }
            }
        });
        container.addView(piece, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void setOnPieceClickListener(OnPieceClickListener listener) {
        this.onPieceClickListener = listener;
    }

    /**
     * 第 index 个页签的 View，越界时返回 null。
     */
    public View getPieceView(int index) {
        return container.getChildAt(index);
    }

    /**
     * 滚动使第 position 个页签尽量居中显示。
     */
    public void scrollToChildByPosition(final int position) {
        // Posting defers the work until after layout from a just-added piece, so child.getLeft()
        // is up to date.
        post(new Runnable() {
            @Override
            public void run() {
                View child = container.getChildAt(position);
                if (child == null) {
                    return;
                }
                // Example: strip 400 wide, child at left 500 and 100 wide gives 500 - 150 = 350. A
                // negative result becomes 0.
                int scrollX = child.getLeft() - (getWidth() - child.getWidth()) / 2;
                smoothScrollTo(Math.max(0, scrollX), 0);
            }
        });
    }

    private int dp(float value) {
        // The result is truncated to an int, as in the other dp helpers.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
