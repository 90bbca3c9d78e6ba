/*
 * Maps short action tags such as "bluetooth" or "location" to Android settings intent action
 * strings, and holds a few other string keys. The lookup table is filled once by a static block
 * when the class loads. A single shared instance, created on the first getInstance call, answers
 * lookups through getSettingAction.
 */
package com.brivario.microapplication.constant;

import android.text.TextUtils;

import java.util.HashMap;

public class ConstantData {
    public static final String ACTION_SETTING = "setting";
    public static final String ACTION_SETTING_OVERLAY = "setting_overlay";
    public static final String ACTION_BLUETOOTH = "bluetooth";
    public static final String ACTION_APPLICATION_DETAILS_SETTINGS="application_details_setting";
    public static final String ACTION_LOCATION_SOURCE_SETTINGS="location";

    public static final String ACTION_LOCATION_SOURCE_VALUE="android.settings.LOCATION_SOURCE_SETTINGS";
    public static final String ACTION_SETTING_VALUE="android.settings.SETTINGS";

    public static final String ACTION_APPLICATION_DETAILS_VALUE="android.settings.APPLICATION_DETAILS_SETTINGS";
    public static final String ACTION_SETTING_OVERLAY_VALUE="android.settings.action.MANAGE_OVERLAY_PERMISSION";
    public static final String ACTION_BLUETOOTH_VALUE="android.settings.BLUETOOTH_SETTINGS";
    /**
     * Keyed by the ACTION_* tags and valued by the matching ACTION_*_VALUE strings; only the
     * static block writes to it.
     */
    private static final HashMap<String, String> actionSettings=new HashMap<>();

    static {
        actionSettings.put(ACTION_SETTING,ACTION_SETTING_VALUE);
        actionSettings.put(ACTION_SETTING_OVERLAY,ACTION_SETTING_OVERLAY_VALUE);
        actionSettings.put(ACTION_BLUETOOTH,ACTION_BLUETOOTH_VALUE);
        actionSettings.put(ACTION_APPLICATION_DETAILS_SETTINGS,ACTION_APPLICATION_DETAILS_VALUE);
        actionSettings.put(ACTION_LOCATION_SOURCE_SETTINGS,ACTION_LOCATION_SOURCE_VALUE);

    }

    //ai灵记纪
    public static final String AI_MINUTES = "aiMinutes";
    public static final String AI_REMIND_LAUNCH = "ai_remind_launch";
    public static final String TYPE_MEDIA = "media";

    public static ConstantData getInstance() {
        return INSTANCE.sIns;
    }

    /**
     * The nested holder class is initialized only on the first getInstance call, so the JVM's
     * class initialization builds the instance lazily and only once.
     */
    static class INSTANCE {
        static ConstantData sIns = new ConstantData();
    }

    public String getSettingAction(String tag) {
        // A null or empty tag returns an empty string, while an unknown non-empty tag returns null
        // from get, so callers must handle both results. For example, "bluetooth" gives
        // "android.settings.BLUETOOTH_SETTINGS".
        if(TextUtils.isEmpty(tag)){
            return "";
        }
        return actionSettings.get(tag);
    }
}
