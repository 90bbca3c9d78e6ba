/*
 * A popup with a single delete item that forwards its click to a caller-set listener. show
 * measures the content and places the popup against the screen's right edge, 20px further left.
 * Vertically it sits below the anchor, or above it when too little room remains below.
 */
package cn.rongcloud.rce.kit.ui.chat.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xutil.display.ScreenUtils;

public class EmotionOptionMenu extends PopupWindow {

    private TextView tvMenuitemDelete;
    private final View content;
    private View.OnClickListener onItemClickListener;

    public EmotionOptionMenu(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        content =  inflater.inflate(R.layout.rce_emotion_menu, null);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        tvMenuitemDelete = content.findViewById(R.id.tv_menuitem_delete);
        // NoDoubleClickListener wraps the click, and the call is skipped when no listener has been
        // set.
        tvMenuitemDelete.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });
        // 设置弹出窗体的背景
        setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));
        // Together with the transparent background and focusability, this lets a tap outside the
        // popup close it.
        setOutsideTouchable(true);  // 设置可以点击弹出窗体之外的地方退出
        setFocusable(true);
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void show(View anchor) {
        int[] position = calculatePopWindowPos(anchor, content);
        // Moves the popup 20px left of the right-aligned position.
        position[0] -= 20;
        showAtLocation(anchor, Gravity.TOP | Gravity.START, position[0], position[1]);
    }

    /**
     * 计算出来的位置，y方向就在anchorView的上面和下面对齐显示，x方向就是与屏幕右边对齐显示
     * 如果anchorView的位置有变化，就可以适当自己额外加入偏移来修正
     *
     * @param anchorView  呼出window的view
     * @param contentView window的内容布局
     * @return window显示的左上角的xOff, yOff坐标
     */
    private static int[] calculatePopWindowPos(final View anchorView, final View contentView) {
        final int[] windowPos = new int[2];
        final int[] anchorLoc = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();
        // 获取屏幕的高宽
        final int screenHeight = ScreenUtils.getScreenHeight();
        final int screenWidth = ScreenUtils.getScreenWidth();
        // Measuring with 0, 0 uses the UNSPECIFIED spec, which gives the content's natural size
        // before the popup is shown.
        contentView.measure(0, 0);
        final int windowHeight = contentView.getMeasuredHeight();
        final int windowWidth = contentView.getMeasuredWidth();
        // 计算x方向偏移量
        windowPos[0] = screenWidth - windowWidth;

        // The popup goes above the anchor when the space below it, less a 100px margin, is smaller
        // than the popup. For example, on a 2000px screen with the anchor at 1700 and 100px tall,
        // 2000-1700-100-100 = 100. A 150px popup then goes above, at 1700-150 = 1550.
        if (screenHeight - anchorLoc[1] - anchorHeight - 100 < windowHeight) {
            windowPos[1] = anchorLoc[1] - windowHeight;
        } else {
            windowPos[1] = anchorLoc[1] + anchorHeight;
        }
        return windowPos;
    }
}
