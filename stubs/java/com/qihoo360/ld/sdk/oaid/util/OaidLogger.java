// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.util.OaidLogger (not served): its log, off unless
// enabled.
package com.qihoo360.ld.sdk.oaid.util;

import android.util.Log;

public final class OaidLogger {

    public static volatile boolean enabled;

    private OaidLogger() {
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void logWarning(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static void logError(String tag, String msg, Throwable t) {
        if (enabled) {
            Log.e(tag, msg, t);
        }
    }
}
