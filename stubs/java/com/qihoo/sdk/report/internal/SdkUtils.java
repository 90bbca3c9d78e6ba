/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): its internal helpers
 * that the SDK's own classes in the tree (BroadcastManager, JsonBuilder) call. Logging goes to android.util.Log;
 * the tags a broadcast sets are kept through the tree's KeyValueCache.
 */
package com.qihoo.sdk.report.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public final class SdkUtils {

    private static final String TAG = "QHStat";

    private SdkUtils() {
    }

    /** The suffix of the SDK's broadcast actions: one per process, so two apps' reports never cross. */
    public static String getActionSuffix() {
        return String.valueOf(android.os.Process.myUid());
    }

    public static void log(String tag, String msg, Throwable e) {
        Log.i(TAG, tag + ": " + msg, e);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(TAG, tag + ": " + msg, e);
    }

    public static void registerReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter,
                                        String permission) {
        ctx.getApplicationContext().registerReceiver(receiver, filter, permission, null, Context.RECEIVER_EXPORTED);
    }

    public static void setTag(Context ctx, String value) {
        KeyValueCache.setStringDefault(ctx, "header_tag", value);
    }

    public static void setExtTag(Context ctx, String value, int key) {
        KeyValueCache.setHeaderExtTag(ctx, value, key);
    }

    /** The key the report header of this app is kept under. */
    public static String getHeaderKey(Context ctx) {
        return "header_" + ctx.getPackageName();
    }

    /** "wifi", "mobile", another network's type name, or "none". */
    public static String getNetworkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getTypeName().toLowerCase(java.util.Locale.US);
    }

    /** The name of this process when the pid is its own, else "". */
    public static String getProcessName(int pid) {
        return pid == android.os.Process.myPid() ? android.app.Application.getProcessName() : "";
    }
}
