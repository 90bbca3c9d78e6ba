/*
 * Displays a scanned QR payload as plain text: createApp puts the "qr_result" extra, the key
 * CaptureActivity.QR_RESULT names, into the result view.
 */
package com.brivario.teams.qrcode;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

public class QRCodeResultActivity extends BaseNoActionbarActivity {
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.qr_activity_qrcode_result);
        // Styles the status bar using the custom action-bar layout as the title bar.
        initStatusBarStyle(findViewById(R.id.rl_actionbar));
        TextView viewById = findViewById(R.id.qr_result_txt);
        viewById.setText(getIntent().getStringExtra("qr_result"));

        // The back button only finishes this screen.
        findViewById(R.id.imgbtn_nav_back).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                finish();
            }
        });
    }
}
