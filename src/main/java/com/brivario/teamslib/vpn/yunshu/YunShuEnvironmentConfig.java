/*
 * Static lookup that returns either the debug or the release value of the VPN host, source ID and
 * auth ID. Each getter asks isNonProdEnv, which negates EnvResolver.isProdEnv, so any environment
 * that is not production gets the debug value. CORP_CODE is one constant shared by all
 * environments.
 */
package com.brivario.teamslib.vpn.yunshu;

import cn.rongcloud.common.env.EnvResolver;

public class YunShuEnvironmentConfig {

    public static final String CORP_CODE = "YOUR_CORP_CODE";

    private static final String YUN_SHU_SOURCE_ID_DEBUG = "YOUR_SOURCE_ID_DEBUG";
    private static final String YUN_SHU_SOURCE_ID_RELEASE = "YOUR_SOURCE_ID_RELEASE";

    private static final String YUN_SHU_AUTH_ID_DEBUG = "YOUR_AUTH_ID_DEBUG";
    private static final String YUN_SHU_AUTH_ID_RELEASE = "YOUR_AUTH_ID_RELEASE";

    private static final String YUN_SHU_VPN_HOST_DEBUG = "https://test-vpn.example:8443";
    private static final String YUN_SHU_VPN_HOST_RELEASE = "https://vpn.example:8443";

    public static String getYunShuVpnHost(){
        if (isNonProdEnv()) {
            return YUN_SHU_VPN_HOST_DEBUG;
        } else {
            return YUN_SHU_VPN_HOST_RELEASE;
        }
    }

    public static String getYunShuVpnSourceId(){
        if (isNonProdEnv()) {
            return YUN_SHU_SOURCE_ID_DEBUG;
        } else {
            return YUN_SHU_SOURCE_ID_RELEASE;
        }
    }

    public static String getYunShuVpnAuthId(){
        if (isNonProdEnv()) {
            return YUN_SHU_AUTH_ID_DEBUG;
        } else {
            return YUN_SHU_AUTH_ID_RELEASE;
        }
    }

    /**
     * Evaluated on every getter call; nothing is cached here, so each lookup reflects what
     * EnvResolver reports at that moment.
     */
    public static boolean isNonProdEnv() {
        return !EnvResolver.isProdEnv();
    }



}
