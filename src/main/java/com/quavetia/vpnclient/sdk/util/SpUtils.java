package com.quavetia.vpnclient.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value settings (its own SharedPreferences file), set up once by init.
 */
public enum SpUtils {
    /**
     * An enum with a single constant gives one shared instance.
     */
    INSTANCE;

    private static final String SP_NAME = "snow_cloud_sdk";
    private SharedPreferences preferences;

    public static void init(Context context) {
        if (INSTANCE.preferences == null) {
            INSTANCE.preferences = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
    }

    /** The value, or the default when none is kept (or before init). */
    public String getString(String key, String defaultValue) {
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }
}
