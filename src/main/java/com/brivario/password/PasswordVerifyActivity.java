/*
 * Verifies the password against the server. The confirm button is hidden, so a completed entry is
 * hashed with MD5 and sent at once through PasswordViewModel.requestSecPwdvalid. A true response
 * returns RESULT_OK with the launching intent. An error shows its message and clears the input.
 * Pressing the fingerprint button returns RESULT_FIRST_USER, which
 * PasswordViewModel.handleActivityForResult answers by opening this page again with the
 * fingerprint flag set.
 */
package com.brivario.password;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.biometric.R;
import com.brivario.password.utils.PwdUtils;

/**
 * 验证密码页面
 */
public class PasswordVerifyActivity extends PasswordManagerBaseActivity {
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setConfirmButtonVisibility(View.GONE);
        // The fingerprint button appears only when the launch extra SETTING_START_FINGER is false
        // or absent. A page opened with the flag true hides it, so the user cannot loop back into
        // it.
        if (!getIntent().getBooleanExtra(CommonConstant.SettingConst.SETTING_START_FINGER, false)) {
            setCanStartFinger(true);
        } else {
            setCanStartFinger(false);
        }
        setCanFind(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reapplies the same rule, reading getIntent() rather than the intent passed in.
        if (!getIntent().getBooleanExtra(CommonConstant.SettingConst.SETTING_START_FINGER, false)) {
            setCanStartFinger(true);
        } else {
            setCanStartFinger(false);
        }
        setCanFind(true);
    }

    @Override
    protected void initViewModel() {
        super.initViewModel();
    }

    @Override
    protected void onInputComplete(String content) {
        super.onInputComplete(content);
        String pwd = PwdUtils.toMD5(content);
        // The server receives the MD5 hash, never the raw entry; the ViewModel adds the device id
        // and OS.
        passwordViewModel.requestSecPwdvalid(
                pwd,
                new ResultCallBack<Boolean>() {
                    @Override
                    public void onResponse(Boolean t) {
                        // A false response has no branch, so the page stays open with the entry as
                        // typed.
                        if (t) {
                            ToastUtil.showToast(
                                    R.string.qf_txt_safe_password_verify_success);

                            Intent intent = getIntent();
                            Log.d(TAG, "安全密码验证成功intent onResponse: " + (intent == null));
                            // Returns the launching intent as result data, so the caller can read
                            // SETTING_START_FINGER back from it.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError(ErrorCodeResult result) {
                        ToastUtil.showToast(result.errorMsg);
                        // After an error the entry is cleared so a new attempt can be typed.
                        resetInput();
                    }
                });
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View option = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView btnBack = option.findViewById(R.id.ibtn_back);
        btnBack.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        finish();
                    }
                });
        TextView tvTitle = option.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.qf_txt_safe_password_verify_title);
    }

    @Override
    protected void onStartFinger() {
        super.onStartFinger();
        // Example: a page opened with the flag false shows the button. A press returns
        // RESULT_FIRST_USER, the ViewModel relaunches this page with the flag true, and that page
        // hides the button.
        setResult(RESULT_FIRST_USER, getIntent());
        finish();
    }
}
