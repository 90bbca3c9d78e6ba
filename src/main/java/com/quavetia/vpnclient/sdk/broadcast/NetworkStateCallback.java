/*
 * Receives connect and disconnect notifications from NetworkChangeReceiver.
 */
package com.quavetia.vpnclient.sdk.broadcast;

public interface NetworkStateCallback {
    void networkConnect();

    void networkDisConnect();
}
