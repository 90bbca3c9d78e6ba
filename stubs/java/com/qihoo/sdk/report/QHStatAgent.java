/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): the reporting entry
 * points. Nothing is sent: each call is written to the log (when logging is on), and the app's own code runs as
 * with the real SDK. There is no A/B test service, so qhABTestAPI stays null.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class QHStatAgent {

    private static final String TAG = "QHStatAgent";

    /** Source of A/B test data for events; none in the stand-in. */
    public interface ABTestAPI {
        String getTestData(Context context, String eventKey);
    }

    public static volatile ABTestAPI qhABTestAPI;
    private static volatile boolean loggingEnabled;
    private static volatile String userId = "";

    private QHStatAgent() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void init(Context context) {
        log("init");
    }

    public static void onError(Context context) {
        log("onError: crash collection on");
    }

    public static void registerActivity(Context context) {
        log("registerActivity");
    }

    public static void onResume(Context context) {
        log("onResume " + name(context));
    }

    public static void onPause(Context context) {
        log("onPause " + name(context));
    }

    public static void onPageStart(Context context, String page) {
        log("onPageStart " + page);
    }

    public static void onPageEnd(Context context, String page) {
        log("onPageEnd " + page);
    }

    public static void onEvent(Context context, String eventName) {
        log("onEvent " + eventName);
    }

    public static void onEvent(Context context, String eventName, Map<String, ?> attributes) {
        log("onEvent " + eventName + " " + attributes);
    }

    public static void setUserId(Context context, String id) {
        userId = id == null ? "" : id;
        log("setUserId " + userId);
    }

    private static String name(Context context) {
        return context == null ? "" : context.getClass().getSimpleName();
    }

    private static void log(String message) {
        if (loggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
