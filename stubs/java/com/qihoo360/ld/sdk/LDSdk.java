/*
 * Stand-in for the maker's private device-id SDK (not in the tree; it can't be had here). The stand-in device has
 * no OAID provider (a phone maker's system service), so getOAID reports "not supported", at once, on the calling
 * thread.
 */
package com.qihoo360.ld.sdk;

import android.content.Context;

public final class LDSdk {

    private static volatile LDConfig config;

    private LDSdk() {
    }

    public static void init(Context context, LDConfig ldConfig) {
        config = ldConfig;
    }

    public static void getOAID(DeviceIdCallback callback) {
        if (callback != null) {
            callback.onValue(new DeviceIdInfo(false, ""));
        }
    }
}
