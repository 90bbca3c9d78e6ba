/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): reads and writes its
 * values in the SharedPreferences SdkConfig gives, each key under its prefix. The SDK's own encryption of
 * stored values is not stood in for: values are kept as given.
 */
package com.qihoo.sdk.report.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class StorageUtils {

    private StorageUtils() {
    }

    private static String key(String prefix, String key) {
        return prefix == null ? key : prefix + key;
    }

    public static void putValue(String prefix, SharedPreferences storage, String key, Object value,
                                boolean isEncrypt) {
        SharedPreferences.Editor editor = storage.edit();
        if (value instanceof Long) {
            editor.putLong(key(prefix, key), (Long) value);
        } else {
            editor.putString(key(prefix, key), value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }

    public static String getString(String prefix, SharedPreferences storage, String key, String defaultValue,
                                   boolean isEncrypt) {
        return storage.getString(key(prefix, key), defaultValue);
    }

    public static long getLong(SharedPreferences storage, String key, long defaultValue) {
        return storage.getLong(key, defaultValue);
    }

    public static String readString(Context ctx, String key, String defaultValue) {
        return SdkConfig.getStorage(ctx).getString(key, defaultValue);
    }

    public static void remove(SharedPreferences storage, String key) {
        storage.edit().remove(key).apply();
    }
}
