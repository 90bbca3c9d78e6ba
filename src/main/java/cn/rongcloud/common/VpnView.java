/*
 * A compound LinearLayout that inflates layout_vpn_view into itself and shows a code text and a
 * time text through setters, and reads the code back with a getter. Both constructors run
 * initView, so the child views are bound before any setter runs.
 */
package cn.rongcloud.common;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VpnView extends LinearLayout {
    private ImageView ivCodeIcon;

    private ImageView copyButton;
    private TextView tvTime;
    private TextView tvVpnCode;

    public VpnView(Context context) {
        super(context);
        initView(null);
    }

    public VpnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.layout_vpn_view, this);
        ivCodeIcon = findViewById(R.id.iv_code_icon);
        copyButton = findViewById(R.id.iv_copy);
        tvVpnCode = findViewById(R.id.tv_vpn_code);
        tvTime = findViewById(R.id.tv_time_code);
    }

    public void setTvTime(Spanned time) {
        tvTime.setText(time);
    }

    public void setTvVpnCode(String vpnCode) {
        tvVpnCode.setText(vpnCode);
    }

    public String getVpnCode(){
        // Returns the text currently shown, for example the last value passed to setTvVpnCode.
        return tvVpnCode.getText().toString();
    }
}
