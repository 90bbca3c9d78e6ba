// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.LDConfig (not served).
package com.qihoo360.ld.sdk;

public class LDConfig {

    String appkey;
    boolean androidIdInSafeMode = true;

    public LDConfig setAppkey(String appkey) {
        this.appkey = appkey;
        return this;
    }

    /**
     * In safe mode the Android id is not read either.
     */
    public LDConfig disableAndroidIdInSafeMode() {
        androidIdInSafeMode = false;
        return this;
    }
}
