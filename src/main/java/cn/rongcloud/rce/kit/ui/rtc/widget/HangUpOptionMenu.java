/*
 * Popup menu with an exit item and a stop item, both forwarding taps to one listener that tells
 * them apart by the view passed in. The window wraps its content and has a transparent background
 * with outside touch enabled. It has no positioning helper, so the caller places it through the
 * PopupWindow show methods.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

public class HangUpOptionMenu extends PopupWindow {

    private TextView tvMenuitemExit, tvMenuitemStop;
    /**
     * Shared by both items; while it is null, taps on them are ignored.
     */
    private View.OnClickListener onItemClickListener;

    public HangUpOptionMenu(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = mInflater.inflate(R.layout.rce_online_meeting_hangup_pop_menu, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        tvMenuitemExit = contentView.findViewById(R.id.tv_menuitem_exit);
        tvMenuitemExit.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });

        tvMenuitemStop = contentView.findViewById(R.id.tv_menuitem_stop);
        tvMenuitemStop.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });
        // A background drawable is set with outside-touchable and focusable so a touch outside the
        // popup can dismiss it.
        setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));
        // 设置外部可点击
        setOutsideTouchable(true);
        /* 设置弹出窗口可获取焦点 */
        setFocusable(true);
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
