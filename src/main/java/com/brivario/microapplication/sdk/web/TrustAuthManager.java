/*
 * Runs the gate that must pass before a cloud-hub VPN is connected for one page. The steps are:
 * refuse if another VPN is open, then biometric or security-password verification, then runtime
 * permissions, then the VPN connect. The constructor gets three view models and registers LiveData
 * observers on the lifecycle owner. The password and biometric observers move the flow on toward
 * connectVpnInternal, while the VPN observers keep only events tagged with activityTag and pass
 * them to a weakly held callback. Callers set the callback, call startConnectTrustVpn, forward
 * activity results to handleActivityResult, and call cleanup when done.
 */
package com.brivario.microapplication.sdk.web;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.biometric.AuthErrorCode;
import com.brivario.biometric.BiometricUtil;
import com.brivario.biometric.BiometricViewModel;
import com.brivario.biometric.R;
import com.brivario.password.PasswordViewModel;
import com.brivario.vpn.VpnDealBean;
import com.brivario.vpn.VpnViewModel;

import io.rong.imkit.event.Event;
import io.rong.imkit.utils.YunShuPermissionCheckHelper;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 可信认证模块统一管理器
 * <p>
 * 职责：统一处理指纹认证、密码验证和VPN连接流程。
 * 内部直接封装 BiometricViewModel、PasswordViewModel、VpnViewModel，
 * 统一处理三者的 LiveData 观察、认证流程调度和 VPN 连接流程，
 * 通过 {@link TrustAuthCallback} 将结果回调给调用方。
 * </p>
 * 生命周期：由调用方创建，
 * 在需要认证时调用 {@link #startConnectTrustVpn()}，
 * 不再使用时调用 {@link #cleanup()} 释放资源。
 *
 */
public class TrustAuthManager {

    private static final String TAG = "TrustAuthManager";

    /**
     * 认证结果回调接口
     */
    public interface TrustAuthCallback {

        /**
         * 执行请求
         */
        void onExecuteRequest(String url, String paramsType, Map<String, String> headers);

        /**
         * VPN 连接成功
         */
        void onVpnConnected();

        /**
         * VPN 连接失败
         */
        void onVpnConnectFail();

        /**
         * VPN 登录失败
         */
        void onVpnLoginFail();

        /**
         * VPN 断开连接
         */
        void onVpnDisconnected();

        /**
         * 所有权限已授予，开始连接VPN
         */
        void onAllPermissionsGranted();

        /**
         * 权限被拒绝
         */
        void onPermissionsDenied(String[] deniedPermissions, String tag);

        /**
         * 显示 Toast 提示
         */
        void onToastMessage(String message);

        /**
         * VPN 加载状态变化，用于显示/隐藏 loading
         */
        void onLoadingChanged(boolean show);

        /**
         * 恢复 WebView 加载 URL
         */
        void onReloadWebView();
    }

    /**
     * Held weakly, so every use goes through getContext and stops on null. After cleanup it always
     * yields null, so startConnectTrustVpn returns at its first check.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Held strongly and cast to ViewModelStoreOwner in initViewModels, so the object passed in
     * must be both a LifecycleOwner and a ViewModelStoreOwner. Observers are tied to its
     * lifecycle.
     */
    private final LifecycleOwner lifecycleOwner;
    /**
     * Registers this page with the shared VpnViewModel and filters VPN events, so only beans whose
     * tag equals this value reach the callback.
     */
    private final String activityTag;

    /**
     * Weak reference: the caller must keep the callback strongly reachable elsewhere, or results
     * are dropped and only a log line is written.
     */
    private WeakReference<TrustAuthCallback> callbackRef;

    private PasswordViewModel passwordViewModel;
    private BiometricViewModel biometricViewModel;
    private VpnViewModel vpnViewModel;

    /**
     * Set from a successful password-verify event that asks to enable fingerprint. On the next
     * biometric success it records finger auth as enabled. On lockout it makes the handler show
     * only a toast instead of the fallback dialog. It is reset to false in both cases.
     */
    private boolean isStartFinger = false;

    public TrustAuthManager(@NonNull Context context,
                            @NonNull LifecycleOwner lifecycleOwner,
                            @NonNull String activityTag) {
        this.contextRef = new WeakReference<>(context);
        this.lifecycleOwner = lifecycleOwner;
        this.activityTag = activityTag;
        // View models must exist before bindObservers runs, because it dereferences all three to
        // register observers.
        initViewModels();
        bindObservers();
    }

    public void setCallback(@NonNull TrustAuthCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    /**
     * 获取 Context 引用，每次使用前检查
     */
    @Nullable
    private Context getContext() {
        return contextRef.get();
    }

    // ==================== 初始化 ====================

    private void initViewModels() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        // Biometric and password view models are scoped to the owner's store, so they are shared
        // with any other code using the same owner.
        biometricViewModel = new ViewModelProvider((ViewModelStoreOwner) lifecycleOwner).get(BiometricViewModel.class);
        passwordViewModel = new ViewModelProvider((ViewModelStoreOwner) lifecycleOwner).get(PasswordViewModel.class);
        // Scoped to the application context cast to ViewModelStoreOwner, so one VpnViewModel spans
        // all pages. Hence bindTrust with this page's tag here and the tag filtering in the
        // observers.
        vpnViewModel = new ViewModelProvider((ViewModelStoreOwner) ctx.getApplicationContext(),
                ViewModelProvider.AndroidViewModelFactory.getInstance((Application) ctx.getApplicationContext()))
                .get(VpnViewModel.class);
        vpnViewModel.bindTrust(activityTag);
    }

    private void bindObservers() {
        // 密码事件
        passwordViewModel.getPageEventLiveData().observe(lifecycleOwner, pageEvent -> {
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            // Once the security password state is set, verification starts, passing the event's
            // success flag through.
            if (pageEvent instanceof Event.SaftyPwdSetEvent) {
                Event.SaftyPwdSetEvent e = (Event.SaftyPwdSetEvent) pageEvent;
                passwordViewModel.startVerify((Activity) ctx, e.success);
            } else if (pageEvent instanceof Event.SaftyPwdVerifyEvent) {
                Event.SaftyPwdVerifyEvent e = (Event.SaftyPwdVerifyEvent) pageEvent;
                // After a successful password check, devices without biometric hardware go
                // straight to the VPN. If the event asks to start fingerprint, or fingerprint was
                // never offered before, the user is asked to enable it. Otherwise the VPN
                // connects. A failed verification does nothing further.
                if (e.success) {
                    isStartFinger = e.isStartFinger;
                    BiometricUtil biometricUtil = BiometricUtil.getInstance();
                    if (!biometricUtil.hasHardware(ctx)) {
                        connectVpnInternal();
                    } else if (isStartFinger || biometricViewModel.isFingerFirstOpen()) {
                        showBiometricConfirmDialog(ctx);
                    } else {
                        connectVpnInternal();
                    }
                }
            }
        });

        // 生物认证
        biometricViewModel.getOperatorLiveData().observe(lifecycleOwner, biometricCode -> {
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            if (biometricCode == AuthErrorCode.BIOMETRIC_SUCCESS) {
                // When enabling was requested or this is the first offer, success records finger
                // auth as enabled. The first-open case also stores that the offer has been made,
                // so isFingerFirstOpen no longer triggers the confirm dialog.
                if (isStartFinger) {
                    biometricViewModel.openFingerAuthSuccess();
                    isStartFinger = false;
                }
                if (biometricViewModel.isFingerFirstOpen()) {
                    biometricViewModel.saveFingerNoFirstOpen();
                    biometricViewModel.openFingerAuthSuccess();
                }
                connectVpnInternal();
            } else if (biometricCode == AuthErrorCode.ERROR_LOCKOUT || biometricCode == AuthErrorCode.BIOMETRIC_ERROR_TIMES_TOO_MANY) {
                if (isStartFinger) {
                    isStartFinger = false;
                    Log.d(TAG, "1234onChanged:isStartFinger： " + biometricCode.getErrorMsg());
                    ToastUtil.showToast(biometricCode.getErrorMsg());
                } else if (biometricViewModel.isFingerFirstOpen()) {
                    Log.d(TAG, "1234onChanged:isFingerFirstOpen： " + biometricCode.getErrorMsg());
                    ToastUtil.showToast(biometricCode.getErrorMsg());
                } else {
                    DialogUtils.alert(ctx, "", BaseApplication.getContext().getString(R.string.qf_txt_biometric_finger_fail_times_too_many),
                            new PromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    passwordViewModel.startVerify((Activity) ctx, true);
                                }

                                @Override
                                public void onNegativeButtonClicked() {
                                }
                            }).show();
                }
            } else {
                // Cancellation and any other biometric error only produce a toast; the VPN is not
                // connected.
                ToastUtil.showToast(biometricCode.getErrorMsg());
            }
        });

        // VPN 加载状态
        vpnViewModel.getLoadingLiveData(activityTag).observe(lifecycleOwner, vpnDealBean -> {
            // Loading changes belonging to other pages sharing the VpnViewModel are ignored.
            if (isNotCurActivityTag(vpnDealBean)) {
                return;
            }
            TrustAuthCallback cb = getCallback();
            if (cb != null) {
                cb.onLoadingChanged(vpnDealBean.isShowLoading);
            }
        });

        // VPN 操作
        vpnViewModel.getVpnOperationLiveData(activityTag).observe(lifecycleOwner, vpnDealBean -> {
            if (isNotCurActivityTag(vpnDealBean)) {
                return;
            }
            TrustAuthCallback cb = getCallback();
            if (cb == null) {
                return;
            }
            // DISCONNECT and LOGOUT both map to onVpnDisconnected. Any operation not listed here
            // reaches no callback.
            if (vpnDealBean.vpnOperation == VpnViewModel.VpnOperation.CONNECTED) {
                cb.onVpnConnected();
            } else if (vpnDealBean.vpnOperation == VpnViewModel.VpnOperation.CONNECT_FAIL) {
                cb.onVpnConnectFail();
            } else if (vpnDealBean.vpnOperation == VpnViewModel.VpnOperation.DISCONNECT) {
                cb.onVpnDisconnected();
            } else if (vpnDealBean.vpnOperation == VpnViewModel.VpnOperation.LOGOUT) {
                cb.onVpnDisconnected();
            } else if (vpnDealBean.vpnOperation == VpnViewModel.VpnOperation.LOGIN_FAIL) {
                cb.onVpnLoginFail();
            }
        });

        // VPN Toast
        vpnViewModel.getToastLiveData(activityTag).observe(lifecycleOwner, vpnDealBean -> {
            if (isNotCurActivityTag(vpnDealBean)) {
                return;
            }
            TrustAuthCallback cb = getCallback();
            // A toast is forwarded only when the bean carries an error result; its errorMsg
            // becomes the message.
            if (cb != null && vpnDealBean.errorCodeResult != null) {
                cb.onToastMessage(vpnDealBean.errorCodeResult.errorMsg);
            }
        }
        );
    }

    /**
     * 获取回调引用，每次使用前检查
     */
    @Nullable
    private TrustAuthCallback getCallback() {
        // Returns null when no callback was set, the callback was collected, or cleanup ran, and
        // logs that case.
        TrustAuthCallback cb = callbackRef != null ? callbackRef.get() : null;
        if (cb == null) {
            SLog.d("Teams-Vpn", TAG, "云枢VPN getCallback，TrustAuthCallback已被回收", true);
        }
        return cb;
    }

    // ==================== 指纹确认 ====================

    private void showBiometricConfirmDialog(@NonNull Context ctx) {
        // Confirming opens the biometric prompt, whose outcome arrives through the operator
        // LiveData observer. Declining stores that the first-open offer was made and connects
        // anyway.
        DialogUtils.confirm(ctx, "",
                ctx.getString(R.string.qf_txt_biometric_finger_dialog_verify_open),
                new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        biometricViewModel.startVerify((FragmentActivity) ctx);
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        biometricViewModel.saveFingerNoFirstOpen();
                        connectVpnInternal();
                    }
                }).show();
    }

    // ==================== VPN 连接入口 ====================

    /**
     * 启动可信VPN连接认证流程。
     * <p>
     * 内部自动完成：冲突检测 -> 指纹/密码认证 -> 连接VPN。
     * 所有结果通过 {@link TrustAuthCallback} 回调。
     * </p>
     */
    public void startConnectTrustVpn() {
        // Uses the weakly held context; nothing runs if it has been collected.
        Context ctx = getContext();
        if (ctx == null) {
            SLog.d("Teams-Vpn", TAG, "云枢VPN startConnectTrustVpn，上下文已被回收", true);
            return;
        }
        // When another VPN is already open, only an alert is shown and the flow stops without any
        // callback.
        if (vpnViewModel != null && vpnViewModel.isOpenOtherVpn()) {
            DialogUtils.alert(ctx,
                    "",
                    ctx.getString(R.string.qf_txt_vpn_other_vpn_open),
                    null).show();
            return;
        }

        // Without hardware, or with finger auth not enabled, password verification decides. With
        // finger auth enabled, an earlier finger success connects directly; otherwise the
        // biometric prompt is shown.
        BiometricUtil biometricUtil = BiometricUtil.getInstance();
        if (!biometricUtil.hasHardware(ctx)) {
            handlePasswordVerification(ctx);
        } else if (biometricViewModel.isOpenFingerAuth()) {
            if (biometricViewModel.isFingerVerifySuccess()) {
                connectVpnInternal();
            } else {
                biometricViewModel.startVerify((FragmentActivity) ctx);
            }
        } else {
            handlePasswordVerification(ctx);
        }
    }

    private void handlePasswordVerification(@NonNull Context ctx) {
        // An earlier password success skips the prompt. Otherwise requestSecPwdState starts the
        // password flow, whose results come back as page events to the password observer.
        if (passwordViewModel.isPasswordVerifySuccess()) {
            connectVpnInternal();
        } else {
            passwordViewModel.requestSecPwdState();
        }
    }

    private void connectVpnInternal() {
        // Every verification path ends here. The context is cast to Activity, and the permission
        // result arrives asynchronously through this listener.
        YunShuPermissionCheckHelper.checkYunShuPermissions((Activity) getContext(),
                new YunShuPermissionCheckHelper.PermissionCallback() {
                    @Override
                    public void onAllPermissionsGranted() {
                        // The callback is told before connectVpn starts; connection progress and
                        // outcome then arrive through the VPN LiveData observers.
                        SLog.d("Teams-Vpn", TAG, "云枢VPN 所有权限已授予，开始连接VPN", true);
                        if (getCallback() != null) {
                            getCallback().onAllPermissionsGranted();
                        }
                        if (vpnViewModel != null) {
                            vpnViewModel.connectVpn(VpnViewModel.VpnType.CLOUD_HUB);
                        }
                    }

                    @Override
                    public void onPermissionsDenied(String[] deniedPermissions, String tag) {
                        // Denial stops the flow: the denied permissions and tag are passed on, and
                        // no VPN connect is attempted.
                        SLog.d("Teams-Vpn", TAG, "云枢VPN 所有权限已拒绝tag:" + tag, true);
                        if (getCallback() != null) {
                            getCallback().onPermissionsDenied(deniedPermissions, tag);
                        }
                    }
                });
    }

    // ==================== 辅助方法 ====================

    private boolean isNotCurActivityTag(VpnDealBean vpnDealBean) {
        // True for a null bean or a mismatched tag. Because activityTag is non-null, a bean with a
        // null tag is always skipped.
        return vpnDealBean == null || !TextUtils.equals(vpnDealBean.tag, activityTag);
    }

    /**
     * 处理密码输入页面的回调结果
     *
     * @return true 表示已消费该结果，false 表示未处理
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false, leaving the result unconsumed, once the context is gone or cleanup has
        // run. Otherwise the password view model decides whether the request code is its own.
        Context ctx = getContext();
        if (ctx == null || passwordViewModel == null) {
            SLog.d("Teams-Vpn", TAG, "云枢VPN 输入密码回调结果执行handleActivityResult，ctx or passwordViewModel 为 null", true);
            return false;
        }
        return passwordViewModel.handleActivityForResult(requestCode, resultCode, data);
    }

    // ==================== 生命周期管理 ====================

    /**
     * 清理资源
     */
    public void cleanup() {
        // Clearing the callback and context makes later getCallback and getContext calls return
        // null. The shared VpnViewModel is told to drop this page's state before the view model
        // fields are nulled.
        if (callbackRef != null) {
            callbackRef.clear();
            callbackRef = null;
        }
        contextRef.clear();
        if (vpnViewModel != null) {
            vpnViewModel.cleanupPage(activityTag);
        }
        vpnViewModel = null;
        passwordViewModel = null;
        biometricViewModel = null;
    }

    /**
     * 获取 VpnViewModel，供外部直接操作 VPN
     */
    @Nullable
    public VpnViewModel getVpnViewModel() {
        // Returns null after cleanup, like the other two getters.
        return vpnViewModel;
    }

    @Nullable
    public PasswordViewModel getPasswordViewModel() {
        return passwordViewModel;
    }

    @Nullable
    public BiometricViewModel getBiometricViewModel() {
        return biometricViewModel;
    }

}
