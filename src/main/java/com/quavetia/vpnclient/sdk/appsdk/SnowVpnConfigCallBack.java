/*
 * Receives the shared VPN config after the gateway address changes.
 */
package com.quavetia.vpnclient.sdk.appsdk;

public interface SnowVpnConfigCallBack {

    void onConfig(SnowVpnConfig snowVpnConfig);

}
