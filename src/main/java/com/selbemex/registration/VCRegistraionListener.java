package com.selbemex.registration;

/**
 * What a device's registration with the conference platform (VCRegistration) reports: the login
 * result, the account's details and session id, messages pushed over its socket (such as incoming
 * calls), and whether the device is online.
 */
public interface VCRegistraionListener {
    void onLoginSuccess();

    void onLoginFailed(String err);

    void onUserInfo(String json);

    void onSessionID(String sessionID);

    void onMessage(String message);

    void onlineStatus(boolean status);
}
