/*
 * Wraps android.util.Log under one fixed tag and puts the caller's tag in brackets before the
 * message; only d depends on the debug flag.
 */
package com.brivario.pushperm.log;

import android.util.Log;

/**
 * Function: 日志打印
 */
public class LLog {
    private static final String TAG = "PushPermission=>";

    /**
     * Private and never reassigned in this class, so d always logs.
     */
    private static boolean isDebug = true;

    private static boolean isDebug() {
        return isDebug;
    }

    public static void i(String tag, String message) {
        Log.i(TAG, "[" + tag + "]" + message);
    }

    public static void d(String tag, String message) {
        if (isDebug()) {
            Log.d(TAG, "[" + tag + "]" + message);
        }
    }

    public static void e(String tag, String message) {
        Log.e(TAG, "[" + tag + "]" + message);
    }
}
