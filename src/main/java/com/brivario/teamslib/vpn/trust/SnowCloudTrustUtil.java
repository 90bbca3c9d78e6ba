package com.brivario.teamslib.vpn.trust;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;

import com.brivario.teamslib.vpn.yunshu.YunShuVpnUtils;
import com.quavetia.vpnclient.sdk.api.RetrofitHelper;
import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.appsdk.SpaAuthCallBack;
import com.quavetia.vpnclient.sdk.appsdk.SpaAuthResponse;
import com.quavetia.vpnclient.sdk.tunnelsdk.SnowCloudTunnel;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelState;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelStateCallback;
import com.quavetia.vpnclient.sdk.usersdk.LoginState;
import com.quavetia.vpnclient.sdk.usersdk.SnowCloudUser;
import com.quavetia.vpnclient.sdk.usersdk.UserLoginRequest;
import com.quavetia.vpnclient.sdk.usersdk.UserStateCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives the second zero-trust tunnel SDK for the app: the single-packet knock at the gateway
 * (startOnceAuth), the teams token from the rce server (getTeamsToken), its exchange for the
 * tunnel's access and refresh tokens (startSnowZtnaAuth: snow-api/oauth/token with grant_type
 * "teams"), the SDK login with them (login), and the tunnel (connect / disConnect). Each outcome
 * goes to the SnowTrustCallback on the main thread.
 */
public class SnowCloudTrustUtil {

    /** Request code of the system's VPN consent screen opened by connect. */
    public static final int REQUEST_VPN_PREPARE = 0x5c01;
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String GRANT_TYPE_TEAMS = "teams";
    /** Code reported when the exchange of the teams token fails without a reason from the server. */
    private static final int ZTNA_AUTH_FAILED = -1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SnowTrustCallback callback;

    public void setSnowTrustCallback(SnowTrustCallback callback) {
        this.callback = callback;
    }

    public LoginState getLoginState() {
        return SnowCloudUser.INSTANCE.getUserLoginState();
    }

    public TunnelState getTunnelState() {
        return SnowCloudTunnel.INSTANCE.getTunnelState();
    }

    /** Knocks at the gateway; on success the portal address comes back in the response. */
    public void startOnceAuth() {
        SnowCloudApplication.INSTANCE.startSpaAuth(new SpaAuthCallBack() {
            @Override
            public void onSuccess(SpaAuthResponse spaAuthResponse) {
                post(cb -> cb.onSpaAuthSuccess(spaAuthResponse));
            }

            @Override
            public void onFailure(int errorCode, String message) {
                post(cb -> cb.onSpaAuthFailed(errorCode, message));
            }
        });
    }

    /** Fetches the teams token; tenantEnable is handed back with it. */
    public void getTeamsToken(boolean tenantEnable) {
        YunShuVpnUtils.Companion.getInstance().getTeamsToken(new ResultCallBack<String>() {
            @Override
            public void onResponse(String token) {
                post(cb -> cb.getTeamsTokenSuccess(token, tenantEnable));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                post(cb -> cb.getTeamsTokenFailed(result.errorCode, result.errorMsg));
            }
        });
    }

    /** Exchanges the teams token for the tunnel's access and refresh tokens. */
    public void startSnowZtnaAuth(String teamsToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("grant_type", GRANT_TYPE_TEAMS);
        params.put("token", teamsToken);
        RetrofitHelper.INSTANCE.http(
                RetrofitHelper.INSTANCE.build().login(FORM_CONTENT_TYPE, params),
                loginDto -> post(cb -> cb.ztnaAuthSuccess(loginDto.getToken(), loginDto.getRefresh_token())),
                () -> post(cb -> cb.ztnaAuthFail(ZTNA_AUTH_FAILED, "ztna auth failed")));
    }

    /** Logs the SDK in with the tunnel's tokens. */
    public void login(String token, String refreshToken) {
        UserLoginRequest request = new UserLoginRequest();
        request.setUserToken(token);
        request.setUserRefreshToken(refreshToken);
        SnowCloudUser.INSTANCE.login(request, new UserStateCallback() {
            @Override
            public void onLogin() {
                post(SnowTrustCallback::onLogin);
            }

            @Override
            public void onLogout(int subCode, String errorMessage) {
                post(cb -> cb.onLogout(subCode, errorMessage));
            }

            @Override
            public void onLogingIn() {
                post(SnowTrustCallback::onLogingIn);
            }

            @Override
            public void onFailed(int subCode, String errorMessage) {
                post(cb -> cb.onLoginFailed(subCode, errorMessage));
            }
        });
    }

    public void logout() {
        SnowCloudUser.INSTANCE.logout();
    }

    /**
     * Starts the tunnel. Without the user's VPN consent the system's consent screen is opened first
     * (from an activity), and the start reports the missing consent as a failure.
     */
    public void connect(Context context) {
        Intent consent = VpnService.prepare(context);
        if (consent != null && context instanceof Activity) {
            ((Activity) context).startActivityForResult(consent, REQUEST_VPN_PREPARE);
        }
        SnowCloudTunnel.INSTANCE.startTunnel(new TunnelStateCallback() {
            @Override
            public void onConnected() {
                post(SnowTrustCallback::onConnected);
            }

            @Override
            public void onConnecting() {
                post(SnowTrustCallback::onConnecting);
            }

            @Override
            public void onFailed(int code, String reason) {
                post(cb -> cb.onConnectFailed(code, reason));
            }

            @Override
            public void Reconnecting() {
                post(SnowTrustCallback::onReconnecting);
            }

            @Override
            public void Reconnected() {
                post(SnowTrustCallback::onReconnected);
            }

            @Override
            public void DisConnected() {
                post(SnowTrustCallback::onDisConnected);
            }

            @Override
            public void onBytesCounter(long inByte, long outByte) {
                post(cb -> cb.onBytesCounter(inByte, outByte));
            }

            @Override
            public void onPrettyBytesCounter(String inByte, String outByte) {
                post(cb -> cb.onPrettyBytesCounter(inByte, outByte));
            }

            @Override
            public void onSpeedCounter(String inSpeed, String outSpeed) {
                post(cb -> cb.onSpeedCounter(inSpeed, outSpeed));
            }
        });
    }

    public void disConnect() {
        SnowCloudTunnel.INSTANCE.stopTunnel();
    }

    private interface Step {
        void run(SnowTrustCallback callback);
    }

    /** Runs the step on the main thread with the callback set at that time, if any. */
    private void post(Step step) {
        mainHandler.post(() -> {
            SnowTrustCallback target = callback;
            if (target != null) {
                step.run(target);
            }
        });
    }
}
