/*
 * Links password, fingerprint and VPN view models into one verification screen whose outcome is
 * reported through the overridable onTrustSwitchButtonChanged hook. A successful password check
 * may prompt the user to enable fingerprint login, and then reports true. A fingerprint success
 * also reports true. The VPN view model is shared at application level, so every bean it emits is
 * checked against the "VpnVerifyActivity" tag before it is acted on. Login failures clear both
 * verification flags and report false. Connection failures report false but keep the flags.
 */
package com.brivario.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.biometric.AuthErrorCode;
import com.brivario.biometric.BiometricViewModel;
import com.brivario.biometric.R;
import com.brivario.password.PasswordViewModel;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.event.Event;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.rcelib.FeatureConfigManager;

public class VpnVerifyActivity extends FragmentActivity {

    private VpnViewModel vpnViewModel;
    private PasswordViewModel passwordViewModel;
    private BiometricViewModel biometricViewModel;

    /**
     * All three view models are bound only when the permission check passes; otherwise every field
     * stays null, which is why later code null-checks them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            bindPasswordViewModel();
            bindBiometricViewModel();
            bindVpnViewModel();
        }
    }

    private void bindBiometricViewModel() {
        //绑定ViewModel
        biometricViewModel = new ViewModelProvider(this).get(BiometricViewModel.class);
        // Only BIOMETRIC_SUCCESS has an effect; every other AuthErrorCode is ignored.
        biometricViewModel.getOperatorLiveData().observe(this, new Observer<AuthErrorCode>() {
            @Override
            public void onChanged(AuthErrorCode biometricOperation) {
                // Finger success，can call trust
                if (biometricOperation == AuthErrorCode.BIOMETRIC_SUCCESS) {
                    onTrustSwitchButtonChanged(true);
                }
            }

        });
    }

    private void bindPasswordViewModel() {
        //绑定ViewModel
        passwordViewModel = new ViewModelProvider(this).get(PasswordViewModel.class);
        //有些事件由需要响应，那就订阅
        passwordViewModel.getPageEventLiveData().observe(this, new Observer<PageEvent>() {
            // This observer reads biometricViewModel, which onCreate assigns after this method
            // returns; LiveData delivers values only once the activity is started, so the field is
            // set by the time this runs.
            @Override
            public void onChanged(PageEvent pageEvent) {
                if (pageEvent instanceof Event.SaftyPwdSetEvent) {
                    //需要设置安全密码
                    boolean success = ((Event.SaftyPwdSetEvent) pageEvent).success;
                    // A set-password event goes straight into verification, passing along whether
                    // the set succeeded.
                    passwordViewModel.startVerify(VpnVerifyActivity.this, success);
                    return;
                }

                if (pageEvent instanceof Event.SaftyPwdVerifyEvent) {
                    //验证安全密码成功
                    boolean success = ((Event.SaftyPwdVerifyEvent) pageEvent).success;
                    // A failed verification changes no state and reports nothing to the hook.
                    if (!success) return;

                    // Fingerprint is offered only when the permission holds, fingerprint login is
                    // not yet on and the device supports it. In any other case the flag is set but
                    // onTrustSwitchButtonChanged is not called from this path.
                    passwordViewModel.setPasswordVerifySuccess(true);
                    // Password verified; offer to enable fingerprint auth if supported but not yet enabled.
                    if (UniformAuth.getInstance().hasPermission("g:nss")
                            && !biometricViewModel.isOpenFingerAuth()
                            && biometricViewModel.isSupportFinger()) {
                        DialogUtils.confirm(VpnVerifyActivity.this,
                                getString(R.string.qf_txt_biometric_finger_open_tips_title),
                                getString(R.string.qf_txt_biometric_finger_open_tips_content),
                                getString(R.string.qf_txt_biometric_finger_dialog_confirm),
                                getString(R.string.qf_txt_biometric_finger_dialog_cancel),
                                new PromptDialog.OnPromptButtonClickedListener() {
                                    // Enables fingerprint login, marks fingerprint as verified,
                                    // then reports trust.
                                    @Override
                                    public void onPositiveButtonClicked() {
                                        biometricViewModel.openFingerAuthSuccess();
                                        if (biometricViewModel != null) {
                                            biometricViewModel.setFingerVerifySuccess(true);
                                        }
                                        onTrustSwitchButtonChanged(true);
                                    }

                                    // Declining fingerprint still reports true, because the
                                    // password check has already passed.
                                    @Override
                                    public void onNegativeButtonClicked() {
                                        onTrustSwitchButtonChanged(true);
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Default does nothing; called with true after a password or fingerprint success and with
     * false after login, connect, reconnect or logout failures.
     */
    protected void onTrustSwitchButtonChanged(boolean isChecked) {
        // Subclasses implement their own logic
    }

    private void bindVpnViewModel() {
        // The provider is owned by the Application, so the same VpnViewModel instance outlives
        // this activity. This only works when the Application implements ViewModelStoreOwner;
        // otherwise the cast throws ClassCastException.
        vpnViewModel = new ViewModelProvider((ViewModelStoreOwner) getApplication(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(VpnViewModel.class);
        // getSimpleName returns the runtime class, so in a subclass this name differs from the
        // literal "VpnVerifyActivity" used for the LiveData keys below.
        vpnViewModel.bindTrust(getClass().getSimpleName());
        vpnViewModel.getLoadingLiveData("VpnVerifyActivity")
                .observe(this, vpnDealBean -> {
                    if (isNotCurActivity(vpnDealBean)) return;
                    // isShowLoading chooses between the show and cancel calls, both of which are
                    // currently empty.
                    if (vpnDealBean.isShowLoading) {
                        showProgressDialog();
                    } else {
                        cancelProgressDialog();
                    }
                });
        vpnViewModel.getVpnOperationLiveData("VpnVerifyActivity")
                .observe(this, vpnDealBean -> {
                    if (isNotCurActivity(vpnDealBean)) return;
                    VpnViewModel.VpnOperation operation = vpnDealBean.vpnOperation;
                    // Each operation maps to a message resource; an operation not listed here, or
                    // a null one, does nothing.
                    if (operation == VpnViewModel.VpnOperation.START_LOGIN) {
                        //开始登陆
                        updateMessage(R.string.qf_txt_vpn_start_login);
                    } else if (operation == VpnViewModel.VpnOperation.LOGINING) {
                        //正在登录
                        updateMessage(R.string.qf_txt_vpn_logining);
                    } else if (operation == VpnViewModel.VpnOperation.LOGIN_SUCCESS) {
                        //登陆成功
                        updateMessage(R.string.qf_txt_vpn_login_success);
                    } else if (operation == VpnViewModel.VpnOperation.ZTNA_FAIL) {
                        // The ZTNA, SPA and general login failures are handled the same way: both
                        // verification flags are cleared and false is reported, so the user has to
                        // verify again.
                        updateMessage(R.string.qf_txt_vpn_login_fail);
                        if (passwordViewModel != null) {
                            passwordViewModel.setPasswordVerifySuccess(false);
                        }
                        if (biometricViewModel != null) {
                            biometricViewModel.setFingerVerifySuccess(false);
                        }
                        onTrustSwitchButtonChanged(false);
                    } else if (operation == VpnViewModel.VpnOperation.SPA_FAIL) {
                        updateMessage(R.string.qf_txt_vpn_login_fail);
                        if (passwordViewModel != null) {
                            passwordViewModel.setPasswordVerifySuccess(false);
                        }
                        if (biometricViewModel != null) {
                            biometricViewModel.setFingerVerifySuccess(false);
                        }
                        onTrustSwitchButtonChanged(false);
                    } else if (operation == VpnViewModel.VpnOperation.LOGIN_FAIL) {
                        updateMessage(R.string.qf_txt_vpn_login_fail);
                        // Reset password and fingerprint verification
                        if (passwordViewModel != null) {
                            passwordViewModel.setPasswordVerifySuccess(false);
                        }
                        if (biometricViewModel != null) {
                            biometricViewModel.setFingerVerifySuccess(false);
                        }
                        onTrustSwitchButtonChanged(false);
                    } else if (operation == VpnViewModel.VpnOperation.START_CONNECT) {
                        //开始连接
                        updateMessage(R.string.qf_txt_vpn_start_connect);
                    } else if (operation == VpnViewModel.VpnOperation.CONNECTING) {
                        //连接中
                        updateMessage(R.string.qf_txt_vpn_connecting);
                    } else if (operation == VpnViewModel.VpnOperation.CONNECTED) {
                        //连接成功
                        updateMessage(R.string.qf_txt_vpn_connected);
                    } else if (operation == VpnViewModel.VpnOperation.CONNECT_FAIL) {
                        //连接失败
                        updateMessage(R.string.qf_txt_vpn_connect_fail);
                        // Connect and reconnect failures report false but leave the password and
                        // fingerprint flags set.
                        onTrustSwitchButtonChanged(false);
                    } else if (operation == VpnViewModel.VpnOperation.RECONNECTING) {
                        //断线重连中
                        updateMessage(R.string.qf_txt_vpn_reconnecting);
                    } else if (operation == VpnViewModel.VpnOperation.RECONNECTED) {
                        //断线重连
                        updateMessage(R.string.qf_txt_vpn_reconnected);
                    } else if (operation == VpnViewModel.VpnOperation.RECONNECT_FAIL) {
                        //重连失败
                        updateMessage(R.string.qf_txt_vpn_reconnect_fail);
                        onTrustSwitchButtonChanged(false);
                    } else if (operation == VpnViewModel.VpnOperation.DISCONNECT) {
                        //断开连接
                        updateMessage(R.string.qf_txt_vpn_disconnect);
                        // A disconnect clears both flags but does not call the hook, unlike logout
                        // below.
                        if (passwordViewModel != null) {
                            passwordViewModel.setPasswordVerifySuccess(false);
                        }
                        if (biometricViewModel != null) {
                            biometricViewModel.setFingerVerifySuccess(false);
                        }
                    } else if (operation == VpnViewModel.VpnOperation.LOGOUT) {
                        //登出
                        updateMessage(R.string.qf_txt_vpn_logout);
                        if (passwordViewModel != null) {
                            passwordViewModel.setPasswordVerifySuccess(false);
                        }
                        if (biometricViewModel != null) {
                            biometricViewModel.setFingerVerifySuccess(false);
                        }
                        onTrustSwitchButtonChanged(false);
                    }
                });
        // Shows the errorMsg from the bean's errorCodeResult; it is expected to come from the
        // error constructor, which sets that field.
        vpnViewModel.getToastLiveData("VpnVerifyActivity")
                .observe(this, vpnDealBean -> {
                    if (isNotCurActivity(vpnDealBean)) return;
                    ToastUtil.showToast(vpnDealBean.errorCodeResult.errorMsg);
                });
    }

    /**
     * Returns true (skip) for a null bean or any tag other than "VpnVerifyActivity". For example,
     * tag "MainActivity" gives true and a null tag gives true, because TextUtils.equals treats
     * null as unequal to a non-null string.
     */
    private boolean isNotCurActivity(VpnDealBean bean) {
        if (bean == null) return true;
        String tag = bean.tag;
        // Every filtered bean is logged with its tag, including the ones that get skipped.
        Log.d(FeatureConfigManager.TAG, "云枢isNotCurActivity tag: " + tag);
        return !TextUtils.equals(tag, "VpnVerifyActivity");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result goes to whichever view models were bound; neither is bound when the
        // permission check in onCreate failed.
        super.onActivityResult(requestCode, resultCode, data);
        if (passwordViewModel != null) {
            passwordViewModel.handleActivityForResult(requestCode, resultCode, data);
        }
        if (biometricViewModel != null) {
            biometricViewModel.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because the view model outlives the activity, this page's state is cleared under the
        // same tag used for the LiveData lookups.
        if (vpnViewModel != null) {
            vpnViewModel.cleanupPage("VpnVerifyActivity");
        }
    }

    /**
     * Called for each matching bean whose isShowLoading is true.
     */
    private void showProgressDialog() {
        // Loading is not shown for now.
    }

    /**
     * Receives the resource id chosen for each VPN operation.
     */
    private void updateMessage(int msgId) {
        // Messages are not shown for now.
    }

    /**
     * Called for each matching loading bean whose isShowLoading is false.
     */
    private void cancelProgressDialog() {
        // Loading is not shown for now.
    }

}
