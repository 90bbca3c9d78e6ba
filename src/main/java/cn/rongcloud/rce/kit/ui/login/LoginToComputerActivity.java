/*
 * Confirms a desktop or web login started by scanning a QR code. The token and platform string
 * come from the launching intent; the platform picks the prompt text. A five-minute DownTimer
 * marks the token invalid when it ends and asks LoginViewModel to reset it. Confirming requires a
 * still-valid token and a connected IM client before requestQRCodeLoginConfirm is called, and
 * success closes the screen. The ViewModel's loading and toast LiveData drive the progress
 * indicator and messages.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.net.client.BooleanResultCallback;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.viewmodel.LoginViewModel;
import cn.rongcloud.rce.kit.ui.util.downtime.DownTimer;
import cn.rongcloud.rce.kit.ui.util.downtime.DownTimerListener;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class LoginToComputerActivity extends BaseActivity implements DownTimerListener {
    private String token; // 二维码token
    private TextView loginTextStatus;// 登录提示
    private boolean isInvalid; // token 是否失效

    private LoginViewModel loginViewModel;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_login_to_computer);
        loginTextStatus = (TextView) findViewById(R.id.qr_login_txt);

        // 取消
        findViewById(R.id.cancel_login).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
                // The transition override is called right after finish() so it applies to this
                // screen's exit animation.
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }
        });

        // 确认登录
        findViewById(R.id.qr_login_btn).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Once the timer has ended, the token is treated as expired and no request is
                // sent.
                if (isInvalid) {
                    Toast.makeText(LoginToComputerActivity.this, R.string.rce_qr_token_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only CONNECTED passes; any other connection status shows the network toast and
                // stops.
                if (RongIM.getInstance().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                    Toast.makeText(LoginToComputerActivity.this, getString(R.string.rce_qr_network_unavailable) + "," + getString(R.string.rce_qr_network_check), Toast.LENGTH_SHORT).show();
                    return;
                }

                // On success the screen closes with the same animation as cancel; onFail leaves
                // the screen open.
                loginViewModel.requestQRCodeLoginConfirm(token, new BooleanResultCallback() {
                    @Override
                    public void onSuccess(boolean isSuccess) {
                        finish();
                        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                    }

                    @Override
                    public void onFail(ErrorCodeResult error) {

                    }
                });
            }
        });

        // Passed through unchanged to the confirm and reset requests, including null if the extra
        // is absent.
        token = getIntent().getStringExtra("login_token");
        // A platform string that matches no enum value, including a missing one, maps to Other.
        QRCodeManager.PlatformType platformType = getPlatformType(
                getIntent().getStringExtra("login_platform"));
        switchText(platformType);

        DownTimer downTimer = new DownTimer();
        downTimer.setListener(this);
        // 5 * 60 * 1000 = 300000 ms, so the token is treated as expired five minutes after the
        // screen is created.
        downTimer.startDown(5 * 60 * 1000);
    }

    @Override
    protected void initViewModel() {
        // AndroidViewModelFactory with the application lets LoginViewModel be created with an
        // Application; the instance is scoped to this activity.
        loginViewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(BaseApplication.application)).get(LoginViewModel.class);
        loginViewModel.getLoadingLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                // true shows the loading indicator and false hides it, so each request's loading
                // state mirrors onto the screen.
                if (isLoading) {
                    showLoading();
                } else {
                    cancelLoading();
                }
            }
        });
        loginViewModel.getToastLiveData().observe(this, new Observer<ErrorCodeResult>() {
            @Override
            public void onChanged(ErrorCodeResult errorCodeResult) {
                // Each posted ErrorCodeResult is shown as a toast with its errorMsg.
                ToastUtil.showToast(errorCodeResult.errorMsg);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // 二维码失效
        isInvalid = true;
        // The reset is requested with no callback, so its result is ignored here; isInvalid is
        // already set, so later taps are rejected locally.
        loginViewModel.requestQRCodeLoginResetToken(token, null);
    }

    /**
     * Compares codeStr with each enum value's platform string in declaration order and returns the
     * first match; no match returns Other.
     */
    private QRCodeManager.PlatformType getPlatformType(String codeStr) {
        QRCodeManager.PlatformType[] platformTypes = QRCodeManager.PlatformType.values();
        for (int i = 0; i < platformTypes.length; i++) {
            if (platformTypes[i].getPlatformType().equals(codeStr)) {
                return platformTypes[i];
            }
        }
        return QRCodeManager.PlatformType.Other;
    }

    private void switchText(QRCodeManager.PlatformType type) {
        // Other gets the generic PC prompt; the default branch leaves the layout's text unchanged.
        switch (type) {
            case Mac:
                loginTextStatus.setText(R.string.rce_qr_login_status_mac);
                break;
            case Windows:
                loginTextStatus.setText(R.string.rce_qr_login_status_windows);
                break;
            case Web:
                loginTextStatus.setText(R.string.rce_qr_login_status_web);
                break;
            case Other:
                loginTextStatus.setText(R.string.rce_qr_login_status_pc);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the action bar with a title layout whose back button closes the screen through
     * finishAfterTransition.
     */
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibtnBack = (IconBackgroundView) view.findViewById(R.id.ibtn_back);
        TextView textView = (TextView) view.findViewById(R.id.tv_title);
        textView.setText(R.string.rce_login_confirm);
        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finishAfterTransition();
            }
        });
    }
}
