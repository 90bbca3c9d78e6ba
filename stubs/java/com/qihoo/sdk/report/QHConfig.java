/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): its settings. They are
 * kept in memory and read by nothing else, since the stand-in sends no data anywhere.
 */
package com.qihoo.sdk.report;

import android.content.Context;

public final class QHConfig {

    private static String appKey = "";
    private static boolean fileNameUseAppkey;
    private static boolean nativeCrashCollection;
    private static boolean defaultSafeModel;
    private static boolean safeModel;
    private static boolean defaultManualModel;
    private static boolean adverActive = true;

    private QHConfig() {
    }

    public static void setAppkey(Context context, String key) {
        appKey = key == null ? "" : key;
    }

    public static void setFileNameUseAppkey(boolean use) {
        fileNameUseAppkey = use;
    }

    public static void openAutoCollectNativeCrash() {
        nativeCrashCollection = true;
    }

    public static void setDefaultSafeModel(Context context, boolean enable) {
        defaultSafeModel = enable;
    }

    public static void setSafeModel(Context context, boolean enable) {
        safeModel = enable;
    }

    public static void setDefaultManualModel(Context context, boolean enable) {
        defaultManualModel = enable;
    }

    public static void disableAdverActive() {
        adverActive = false;
    }
}
