// Stand-in for the 360 statistics SDK's com.qihoo.sdk.report.QHStatAgent (not served): the agent the app reports
// pages, events and its user to. The statistics server is not part of this build, so nothing leaves the device:
// reports are written to the log while logging is on, and otherwise dropped.
package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class QHStatAgent {

    private static final String TAG = "QHStatAgent";

    /**
     * The A/B test service, when one is set up; none is.
     */
    public static ABTestAPI qhABTestAPI;

    private static volatile boolean sLoggingEnabled;
    private static volatile boolean sInitialized;
    private static volatile String sUserId;

    private QHStatAgent() {
    }

    /**
     * Gives the test data (a JSON object with testId, planId and isTest) of an event for this device.
     */
    public interface ABTestAPI {
        String getTestData(Context context, String eventKey);
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static void init(Context context) {
        sInitialized = true;
        log("init appkey=" + QHConfig.sAppkey + " safe=" + QHConfig.sSafeModel);
    }

    /**
     * Turns on the report of uncaught errors.
     */
    public static void onError(Context context) {
        log("error reporting on");
    }

    /**
     * Turns on the page reports of activities.
     */
    public static void registerActivity(Context context) {
        log("activity reporting on");
    }

    public static void onResume(Context context) {
        log("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(Context context, String pageName) {
        log("page start " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        log("page end " + pageName);
    }

    public static void onEvent(Context context, String eventId) {
        log("event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, Object> attributes) {
        log("event " + eventId + " " + attributes);
    }

    public static void setUserId(Context context, String userId) {
        sUserId = userId;
        log("user " + userId);
    }

    private static void log(String message) {
        if (sInitialized && sLoggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
