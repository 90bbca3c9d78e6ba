/*
 * Receives login progress, success, logout and failure events, with numeric codes.
 */
package com.quavetia.vpnclient.sdk.usersdk;

public interface UserStateCallback {
    void onLogin();
    void onLogout(int subCode, String errorMessage);
    void onLogingIn();
    void onFailed(int subCode, String errorMessage);
}
