/*
 * Asks the user to confirm a VPN login requested from another device and sends the token to
 * LoginViewModel when they press connect. The device name shown comes from the "login_platform"
 * extra, and the token from "login_token". The view model's loading, toast and login-operation
 * LiveData drive the spinner, error messages and closing the screen. The connect handler uses
 * loginViewModel, which is assigned only in initViewModel, so that method must run before any
 * click.
 */
package cn.rongcloud.rce.kit.ui.vpn;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.viewmodel.LoginViewModel;

import com.xuexiang.xutil.net.NetworkUtils;

public class VpnVerifyTokenToComputerActivity extends BaseActivity {

    private LoginViewModel loginViewModel;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_qrcode_verify_vpn_token);
        // Both extras may be null if the caller omits them; the token is passed on unchanged.
        String token = getIntent().getStringExtra("login_token");
        String platform = getIntent().getStringExtra("login_platform");
        TextView tvComputer = findViewById(R.id.tv_computername);
        tvComputer.setText(platform);

        findViewById(R.id.btn_qr_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnVerifyTokenToComputerActivity.this.finish();
                // Called right after finish so the closing uses the right-slide animation; the
                // success path repeats the same pair.
                VpnVerifyTokenToComputerActivity.this.overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in,cn.rongcloud.common.R.anim.dialog_right_out);
            }
        });
        findViewById(R.id.btn_qr_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, no request is sent and a toast joins the two messages with a
                // comma.
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(
                            VpnVerifyTokenToComputerActivity.this,
                            getString(R.string.rce_qr_network_unavailable) + ","
                                + getString(R.string.rce_qr_network_check), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The outcome does not come back from this call; it arrives through the three
                    // LiveData observers set up in initViewModel.
                    loginViewModel.requestVPNLoginConfirm(token);
                }
            }
        });
    }

    @Override
    protected void initViewModel() {
        // The provider is scoped to this activity, so the same view model instance survives
        // configuration changes.
        loginViewModel = new ViewModelProvider(this,
                new ViewModelProvider.AndroidViewModelFactory(BaseApplication.application)).get(
                LoginViewModel.class);
        // Observers bound to this lifecycle receive updates only while the activity is active and
        // are removed when it is destroyed.
        loginViewModel.getLoadingLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean){
                if (aBoolean){
                    VpnVerifyTokenToComputerActivity.this.showLoading();
                }else
                {
                    VpnVerifyTokenToComputerActivity.this.cancelLoading();
                }
            }
        });
        // 监听toast
        loginViewModel.getToastLiveData().observe(this, new Observer<ErrorCodeResult>() {
            @Override
            public void onChanged(ErrorCodeResult errorCodeResult){
                // Shows the errorMsg text of each ErrorCodeResult posted by the view model.
                ToastUtil.showToast(errorCodeResult.errorMsg);
            }
        });
        loginViewModel.getLoginOperationLiveData().observe(this, new Observer<LoginViewModel.LoginOperation>() {
            @Override
            public void onChanged(LoginViewModel.LoginOperation loginOperation){
                // Any operation other than LOGIN_SUCCESS is ignored and the screen stays open.
                if (loginOperation == LoginViewModel.LoginOperation.LOGIN_SUCCESS) {
                    VpnVerifyTokenToComputerActivity.this.finish();
                    VpnVerifyTokenToComputerActivity.this.overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in,cn.rongcloud.common.R.anim.dialog_right_out);
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setMiddleTitle(getString(R.string.qf_txt_qrcode_start_vpn_title));
        // Replaces the back arrow with a close icon, matching the dialog-like exit animation.
        Drawable dr = ContextCompat.getDrawable(this, R.drawable.comm_ic_opt_close);
        actionBar.setBackDrawable(dr);
        actionBar.setOptionVisible(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Only delegates; the observers need no manual removal because they are bound to this
        // lifecycle.
        super.onDestroy();
    }
}
