/*
 * Wraps android.util.Log so every message goes out under one fixed tag, with the caller's tag in
 * brackets before the text. Output happens only while the server address from ServerAddressManager
 * reports debug mode. Each level method checks that flag again on every call, so a change of
 * server address takes effect at once.
 */
package io.rong.notification.shortcutbadger;

import android.util.Log;

import cn.rongcloud.common.manager.ServerAddressManager;

public class RLog {

    private final static String TAG = "RongLog";

    public static void v(String tag, String msg) {
        // Example: v("Chat", "start") logs "[ Chat ] start" under the tag RongLog.
        if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
            Log.v(TAG, "[ " + tag + " ] " + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
            Log.d(TAG, "[ " + tag + " ] " + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
            Log.i(TAG, "[ " + tag + " ] " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
            Log.w(TAG, "[ " + tag + " ] " + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
            Log.e(TAG, "[ " + tag + " ] " + msg);
        }
    }

    /**
     * Same as the two-argument e, but also passes the throwable so Log prints its stack trace.
     */
    public static void e(String tag, String msg, Throwable t) {
        if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
            Log.e(TAG, "[ " + tag + " ] " + msg, t);
        }
    }
}
