/*
 * Labels the device's network as absent, WiFi or mobile.
 */
package com.quavetia.vpnclient.sdk.broadcast;

public enum NetworkState {

    SNOW_NETWORK_NONE,
    SNOW_NETWORK_WIFI,
    SNOW_NETWORK_MOBILE
}
