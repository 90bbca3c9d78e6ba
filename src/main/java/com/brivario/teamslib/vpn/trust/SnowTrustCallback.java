package com.brivario.teamslib.vpn.trust;

import com.quavetia.vpnclient.sdk.appsdk.SpaAuthResponse;

/**
 * Steps and states of the second zero-trust tunnel as SnowCloudTrustUtil reports them, all on the
 * main thread: the teams token, the single-packet knock, the exchange of the teams token for the
 * tunnel's tokens, the login, and the tunnel itself.
 */
public interface SnowTrustCallback {

    /** The teams token was had; tenantEnable says whether the exchange for tunnel tokens follows. */
    void getTeamsTokenSuccess(String teamsToken, boolean tenantEnable);

    void getTeamsTokenFailed(int code, String errorMsg);

    void ztnaAuthSuccess(String token, String refreshToken);

    void ztnaAuthFail(int code, String errorMsg);

    void onSpaAuthSuccess(SpaAuthResponse response);

    void onSpaAuthFailed(int code, String errorMsg);

    void onLogin();

    void onLogout(int code, String errorMsg);

    void onLogingIn();

    void onLoginFailed(int code, String errorMsg);

    void onConnected();

    void onConnecting();

    void onConnectFailed(int errorCode, String errorMsg);

    void onReconnecting();

    void onReconnected();

    void onDisConnected();

    void onBytesCounter(long rxBytes, long txBytes);

    void onPrettyBytesCounter(String rxBytes, String txBytes);

    void onSpeedCounter(String rxSpeed, String txSpeed);
}
