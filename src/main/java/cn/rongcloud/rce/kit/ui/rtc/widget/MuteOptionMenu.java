/*
 * Shows a small popup with two text options and forwards a click on either to a single listener.
 * The listener receives the clicked view, so the caller tells the options apart by its id. Clicks
 * that arrive before setOnItemClickListener has been called are ignored.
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

public class MuteOptionMenu extends PopupWindow {

    private TextView tvMute;
    private TextView tvMuteCancel;
    private View.OnClickListener onItemClickListener;

    public MuteOptionMenu(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View muteView = inflater.inflate(R.layout.rce_online_meeting_mute_pop_menu, null);
        setContentView(muteView);

        // Wrap-content size, so the popup takes the inflated layout's own size.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        tvMute = muteView.findViewById(R.id.tv_meeting_all_mute);
        tvMute.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });
        tvMuteCancel = muteView.findViewById(R.id.tv_meeting_all_mute_cancel);
        tvMuteCancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });

        // A transparent background together with outside touch and focus lets a touch outside
        // close the popup, and focus lets the back key close it.
        setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * Replaces any earlier listener; passing null makes both options do nothing.
     */
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
