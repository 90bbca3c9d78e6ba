/*
 * Sets a new password locally. The confirm button is shown, so a completed entry is only taken
 * when confirm is pressed. Its MD5 is then saved through PwdUtils, a success toast is shown and
 * the page returns RESULT_OK. The fingerprint and find buttons are hidden.
 */
package com.brivario.password;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.biometric.R;
import com.brivario.password.utils.PwdUtils;

/**
 * 设置密码页面
 *
 */
public class PasswordSetActivity extends PasswordManagerBaseActivity {
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Must follow super.createApp, which inflates the views these setters change.
        setConfirmButtonVisibility(View.VISIBLE);
        setCanStartFinger(false);
        setCanFind(false);
    }

    @Override
    protected void onInputComplete(String content) {
        super.onInputComplete(content);
        // Only the MD5 of the entry is stored, and nothing is sent to the server here.
        PwdUtils.save(PwdUtils.toMD5(content));
        ToastUtil.showToast(R.string.qf_txt_safe_password_set_success);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View option = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView btnBack = option.findViewById(R.id.ibtn_back);
        // The action-bar back calls finish directly, skipping onBackClick. The keyboard is not
        // force-closed, and the result stays RESULT_CANCELED unless one was set earlier.
        btnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
        TextView tvTitle = option.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.qf_txt_safe_password_set_title);
    }
}
