package com.quavetia.vpnclient.sdk.auth;

/**
 * Told by the management channel when it is connected again after a connection error.
 */
public interface MgmChannelDelegate {
    void connectSuccessAfterError();
}
