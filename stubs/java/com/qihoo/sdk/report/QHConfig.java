// Stand-in for the 360 statistics SDK's com.qihoo.sdk.report.QHConfig (not served): the settings of the
// statistics agent, kept for it in this process.
package com.qihoo.sdk.report;

import android.content.Context;

public final class QHConfig {

    static volatile String sAppkey;
    static volatile boolean sFileNameUseAppkey;
    static volatile boolean sCollectNativeCrash;
    static volatile boolean sAdverActive = true;
    /**
     * In safe mode no device identifiers are collected.
     */
    static volatile boolean sSafeModel;
    /**
     * In manual mode nothing is sent until the app asks for it.
     */
    static volatile boolean sManualModel;

    private QHConfig() {
    }

    public static void setAppkey(Context context, String appkey) {
        sAppkey = appkey;
    }

    public static void setFileNameUseAppkey(boolean use) {
        sFileNameUseAppkey = use;
    }

    public static void openAutoCollectNativeCrash() {
        sCollectNativeCrash = true;
    }

    /**
     * The safe mode used until the app sets one.
     */
    public static void setDefaultSafeModel(Context context, boolean safe) {
        sSafeModel = safe;
    }

    public static void setSafeModel(Context context, boolean safe) {
        sSafeModel = safe;
    }

    public static void setDefaultManualModel(Context context, boolean manual) {
        sManualModel = manual;
    }

    /**
     * Turns off the report of app activation for advertising.
     */
    public static void disableAdverActive() {
        sAdverActive = false;
    }
}
