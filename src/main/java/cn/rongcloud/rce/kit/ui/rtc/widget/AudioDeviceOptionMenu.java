/*
 * Popup menu with a loudspeaker item and an earpiece item, both forwarding taps to one listener
 * that tells them apart by the view passed in. show measures the inflated content and places the
 * window against the right edge of the screen, above or below the anchor depending on the room
 * left beneath it.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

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

public class AudioDeviceOptionMenu extends PopupWindow {

    private final View content;
    private TextView tvMenuitemChangeLoudspeaker, tvMenuitemChangeEarpiece;
    /**
     * Shared by both items and set through setOnItemClickListener; while it is null, taps on the
     * items are ignored.
     */
    private View.OnClickListener onItemClickListener;

    public AudioDeviceOptionMenu(Context context) {
        super(context);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so its size is only known after the explicit measure in
        // calculatePopWindowPos.
        content = mInflater.inflate(R.layout.rce_online_meeting_change_audiodevice_menu, null);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        tvMenuitemChangeLoudspeaker = content.findViewById(R.id.tv_menuitem_change_loudspeaker);
        tvMenuitemChangeLoudspeaker.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });
        tvMenuitemChangeEarpiece = content.findViewById(R.id.tv_menuitem_change_earpiece);
        tvMenuitemChangeEarpiece.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });
        // A background drawable is set together with outside-touchable and focusable so a touch
        // outside the popup can dismiss it.
        setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));
        // 设置外部可点击
        setOutsideTouchable(true);
        /* 设置弹出窗口可获取焦点 */
        setFocusable(true);
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void show(View view) {
        int[] pos = calculatePopWindowPos(view, content);
        // Moves the window 20 px left of the right-aligned position.
        int x = pos[0] - 20;
        showAtLocation(view, Gravity.TOP | Gravity.START, x, pos[1]);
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
        final int windowPos[] = new int[2];
        final int anchorLocation[] = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLocation);
        final int anchorHeight = anchorView.getHeight();
        // 获取屏幕的高宽
        final int screenHeight = ScreenUtils.getScreenHeight();
        final int screenWidth = ScreenUtils.getScreenWidth();
        // measure(0, 0) passes UNSPECIFIED for both dimensions, giving the content's natural size
        // before it is ever shown.
        contentView.measure(0, 0);
        // 计算contentView的高宽
        final int windowHeight = contentView.getMeasuredHeight();
        final int windowWidth = contentView.getMeasuredWidth();
        // 判断需要向上弹出还是向下弹出显示
        final boolean isNeedShowUp = (screenHeight - anchorLocation[1] - anchorHeight - 100 < windowHeight);
        if (isNeedShowUp) {
            // x is the same in both branches: the window's right edge meets the screen's right
            // edge.
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLocation[1] - windowHeight;
        } else {
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLocation[1] + anchorHeight;
        }
        return windowPos;
    }

}
