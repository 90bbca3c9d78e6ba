/*
 * Lets the user set or change a security password and toggle fingerprint authentication. Turning
 * fingerprint on is a chain: a switch tap starts password verification with the finger flag and
 * snaps the switch back off. A successful verify event carrying that flag shows a confirm dialog
 * whose positive button starts biometric verification. BIOMETRIC_SUCCESS then checks the switch,
 * and its checked-change listener records the enabled state. Password state is requested in
 * startApp and arrives as a set event that updates isSetPassword and the row's detail text, while
 * activity results are forwarded to both view models.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.biometric.AuthErrorCode;
import com.brivario.biometric.BiometricViewModel;
import com.brivario.password.PasswordViewModel;

import io.rong.imkit.event.Event;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.rcelib.CacheTask;

public class SaftyActivity extends BaseActivity {

    /**
     * Its detail text mirrors isSetPassword, and a click chooses between the set and modify flows.
     */
    private ListItemTextView litvSaftyPassword;

    private PasswordViewModel passwordViewModel;
    private BiometricViewModel biometricViewModel;

    // 是否已经设置了密码
    private boolean isSetPassword = true;
    // 是否点击了指纹
    private boolean isStartFinger;
    // 指纹认证
    private ListItemSwitchButton switchFingure;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_safty_setting);
        initView();

    }

    @Override
    protected void initViewModel() {
        super.initViewModel();
        // Both view models are obtained for this activity's scope, so the instances observed here
        // are the same ones used in initView and onActivityResult.
        passwordViewModel = new ViewModelProvider(this).get(PasswordViewModel.class);
        passwordViewModel.getPageEventLiveData().observe(this, new Observer<PageEvent>() {
            @Override
            public void onChanged(PageEvent pageEvent) {
                if (pageEvent instanceof Event.SaftyPwdSetEvent) {
                    // The event's success flag is taken directly as whether a password exists, and
                    // the row text follows it.
                    isSetPassword = ((Event.SaftyPwdSetEvent)pageEvent).success;
                    if (isSetPassword) {
                        litvSaftyPassword.setDetail(R.string.qf_txt_safe_password_set);
                    } else {
                        litvSaftyPassword.setDetail(R.string.qf_txt_safe_password_set_un);
                    }
                } else if(pageEvent instanceof Event.SaftyPwdVerifyEvent){
                    Event.SaftyPwdVerifyEvent saftyPwdVerifyEvent = (Event.SaftyPwdVerifyEvent)pageEvent;
                    if (saftyPwdVerifyEvent.success){
                        // Only successful verifications flagged isStartFinger lead to the
                        // fingerprint dialog; others change nothing here.
                        isStartFinger = saftyPwdVerifyEvent.isStartFinger;
                        if (isStartFinger){
                            // 开启指纹
                            DialogUtils.confirm(SaftyActivity.this,
                             "",
                             getString(R.string.qf_txt_biometric_finger_dialog_verify_open),
                             new PromptDialog.OnPromptButtonClickedListener() {
                                 @Override
                                 public void onPositiveButtonClicked() {
                                     biometricViewModel.startVerify(SaftyActivity.this);
                                 }

                                 // Declining does nothing, so the switch stays off as set by the
                                 // click handler.
                                 @Override
                                 public void onNegativeButtonClicked() {

                                 }
                             }).show();
                        }
                    }
                }
            }
        });
        biometricViewModel = new ViewModelProvider(this).get(BiometricViewModel.class);
        biometricViewModel.getOperatorLiveData().observe(this, new Observer<AuthErrorCode>() {
            @Override
            public void onChanged(AuthErrorCode authErrorCode) {
                // On success the switch is checked only if fingerprint auth is not already open,
                // which reaches the changed listener; any other code shows its error message and
                // leaves the switch unchanged.
                if (authErrorCode == AuthErrorCode.BIOMETRIC_SUCCESS){
                    // 认证成功
                    if (!biometricViewModel.isOpenFingerAuth()){
                        switchFingure.setChecked(true);
                    }
                }else {
                    ToastUtil.showToast(authErrorCode.getErrorMsg());
                }
            }
        });
    }

    private void initView() {
        switchFingure = findViewById(R.id.view_switch_fingure);
        switchFingure.setSwitchButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that turns the switch on enables nothing yet: it starts password
                // verification with the finger flag, and setCheckedImmediately(false) reverts the
                // switch until biometric success checks it.
                if (switchFingure.isChecked()){
                    passwordViewModel.startVerify(SaftyActivity.this, true,true);
                    // 不允许改变状态
                    switchFingure.setCheckedImmediately(false);
                }
            }
        });
        // Unsupported devices hide the switch, its tips and its divider; supported ones load the
        // stored state.
        if (!biometricViewModel.isSupportFinger()){
            // 如果设备不支持指纹则隐藏所有指纹认证项
            switchFingure.setVisibility(View.GONE);
            findViewById(R.id.tv_fingure_tips).setVisibility(View.GONE);
            findViewById(R.id.line1).setVisibility(View.GONE);
        }else {
            switchFingure.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_fingure_tips).setVisibility(View.VISIBLE);
            findViewById(R.id.line1).setVisibility(View.VISIBLE);
            // Runs before the changed listener is attached below, so loading the initial state
            // cannot call openFingerAuthSuccess or closeFingerAuth.
            switchFingure.setCheckedImmediately(biometricViewModel.isOpenFingerAuth());
        }
        switchFingure.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The account is used only for the analytics event sent when fingerprint auth is
                // closed.
                String account =  CacheTask.getInstance().getMyUserAccount();
                if (isChecked){
                    // open
                    biometricViewModel.openFingerAuthSuccess();
                }else {
                    // close
                    biometricViewModel.closeFingerAuth();
                    RadarUtils.getInstance().onEventVersion2("click_setting_item", account, "fingerAuthClose");
                }
            }
        });

        litvSaftyPassword = findViewById(R.id.litv_safty_password);
        litvSaftyPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account =  CacheTask.getInstance().getMyUserAccount();

                // Chooses the flow from the last known password state; both branches log a click
                // event naming the flow.
                if (!isSetPassword) {
                    // 未设置密码
                    passwordViewModel.toSetPassword(SaftyActivity.this);
                    RadarUtils.getInstance().onEventVersion2("click_setting_item", account, "toSetPassword");
                } else {
                    // 修改密码
                    passwordViewModel.toModifyPassword(SaftyActivity.this);
                    RadarUtils.getInstance().onEventVersion2("click_setting_item", account, "toModifyPassword");
                }
            }
        });
    }

    @Override
    protected void startApp() {
        // Requested here rather than in createApp, so the state is fetched again each time
        // startApp runs; the answer comes back as a SaftyPwdSetEvent.
        super.startApp();
        // 请求密码状态
        passwordViewModel.requestSecPwdState();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(getString(R.string.qf_txt_setting_safty_title));
        actionBar.setOptionVisible(View.GONE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null checks guard results that arrive before initViewModel has assigned the view models.
        if (passwordViewModel != null) {
            passwordViewModel.handleActivityForResult(requestCode, resultCode, data);
        }
        if (biometricViewModel != null){
            // Biometric results are forwarded as well, and their outcome surfaces through the
            // operator LiveData observed above.
            biometricViewModel.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
