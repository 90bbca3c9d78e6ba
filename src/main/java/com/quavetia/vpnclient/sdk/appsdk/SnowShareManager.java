/*
 * Singleton sharing the VPN config and gateway-update callback across the SDK.
 */
package com.quavetia.vpnclient.sdk.appsdk;

public enum SnowShareManager {

    INSTANCE;

    public SnowVpnConfig snowVpnConfig=new SnowVpnConfig();

    //网关地址更新时的配置回调
    public SnowVpnConfigCallBack snowVpnConfigCallBack;
}
