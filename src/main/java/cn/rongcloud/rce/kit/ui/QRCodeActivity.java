/*
 * Titles the action bar with the QR code string once the base class has set the bar up.
 */
package cn.rongcloud.rce.kit.ui;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.rce.kit.R;

/**
 * 二维码页面
 */
public class QRCodeActivity extends BaseActivity {

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(getString(R.string.rce_qrcode));
    }
}
