/*
 * Stand-in for the maker's private device-id SDK (not in the tree; it can't be had here): its settings.
 */
package com.qihoo360.ld.sdk;

public class LDConfig {

    private String appkey = "";
    private boolean androidIdInSafeMode = true;

    public LDConfig setAppkey(String appkey) {
        this.appkey = appkey == null ? "" : appkey;
        return this;
    }

    public LDConfig disableAndroidIdInSafeMode() {
        androidIdInSafeMode = false;
        return this;
    }

    public String getAppkey() {
        return appkey;
    }
}
