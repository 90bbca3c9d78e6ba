/*
 * Write-through, process-wide caches of string and long settings in front of StorageUtils storage.
 * Cache keys join prefix and key, while storage receives them separately; reads try the cache
 * first and fall back to storage, caching what they find unless it is the caller's default.
 * clearCache forces the next reads back to storage.
 */
package com.qihoo.sdk.report.internal;

import android.content.Context;

import java.util.HashMap;

public final class KeyValueCache {

    private static HashMap<String, Long> longCache = new HashMap<String, Long>();
    private static HashMap<String, String> stringCache = new HashMap<String, String>();

    /**
     * A null prefix leaves the key unchanged, so null-prefix entries share cache slots with
     * removeKey and the long methods.
     */
    private static String prefixKey(String prefix, String key) {
        if (prefix == null) {
            return key;
        } else {
            return prefix + key;
        }
    }

    public static void setString(String prefix, Context ctx, String key, String value,
                                 boolean isEncrypt) {

        String newKey = prefixKey(prefix, key);

        stringCache.put(newKey, value);

        StorageUtils.putValue(prefix, SdkConfig.getStorage(ctx), key, (Object) value, isEncrypt);
    }


    public static void setStringDefault(Context ctx, String key, String value) {
        setString(null, ctx, key, value, true);
    }


    public static String getStringDefault(Context ctx, String key, String defaultValue) {
        return getString(null, ctx, key, defaultValue, true);
    }

    public static String getString(String prefix, Context ctx, String key, String defaultValue,
                                   boolean isEncrypt) {

        String newKey = prefixKey(prefix, key);

        if (stringCache.containsKey(newKey)) {

            return stringCache.get(newKey);
        } else {
            String value = StorageUtils.getString(prefix, SdkConfig.getStorage(ctx), key, defaultValue, isEncrypt);

            // reference check: the default instance itself is not cached
            if (value != defaultValue) {
                stringCache.put(newKey, value);
            }
            return value;
        }
    }

    public static void clearCache() {
        longCache.clear();
        stringCache.clear();
    }


    /**
     * Index 0 maps to 'header_ext_tag1', index 9 to 'header_ext_tag10'.
     */
    private static String headerExtTagKey(int index) {
        return "header_ext_tag" + (index + 1);
    }

    public static void setHeaderExtTag(Context ctx, String value, int key) {
        KeyValueCache.setStringDefault(ctx, headerExtTagKey(key), value);
    }

    /**
     * Reads the ten slots for indices 0 to 9 straight from StorageUtils, bypassing stringCache;
     * unset slots stay null.
     */
    public static String[] getHeaderExtTags(Context ctx) {
        String[] tags = new String[10];

        for (int i = 0; i < 10; i++) {
            String tag = StorageUtils.readString(ctx, headerExtTagKey(i), (String) null);
            if (tag != null) {
                tags[i] = tag;
            }
        }

        return tags;
    }

    public static void setLong(Context ctx, String key, long value) {

        String newKey = prefixKey(null, key);

        longCache.put(newKey, value);

        StorageUtils.putValue(null, SdkConfig.getStorage(ctx), key, value, true);
    }


    public static long getLong(Context ctx, String key, long defaultValue) {

        String newKey = prefixKey(null, key);

        if (longCache.containsKey(newKey)) {
            return longCache.get(newKey);
        } else {
            long value = StorageUtils.getLong(SdkConfig.getStorage(ctx), key, defaultValue);
            // A stored value equal to the default is never cached, e.g. with default 0 a stored 0
            // is re-read from storage on every call.
            if (value != defaultValue) {
                longCache.put(newKey, value);
            }
            return value;
        }
    }

    /**
     * Clears both caches under the unprefixed key, so an entry set with a non-null prefix keeps
     * its cache slot.
     */
    public static void removeKey(Context ctx, String key) {
        String newKey = prefixKey(null, key);

        longCache.remove(newKey);
        stringCache.remove(newKey);

        StorageUtils.remove(SdkConfig.getStorage(ctx), key);
    }
}
