/*
 * Key-value helper over TeamsShareDataManager, fixed to the SEAL_MEETING store except for
 * isContainKeyForMMKV, which takes any store type. Writes branch on the runtime type of the value
 * and reads branch on the type of the default, so a key is read back with a default of the same
 * type it was written with. clearExceptKey wipes the store in one batch, sparing listed keys.
 */
package cn.rongcloud.common.util;

import android.content.Context;

import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CacheManager 等使用的键值存储。数据放在 TeamsShareDataManager 的 SEAL_MEETING 存储中
 * （原 "seal_meeting" SharedPreferences 迁移到的 MMKV 存储）。
 */
public class SPUtil {

    /**
     * Every method here except isContainKeyForMMKV reads and writes only this store.
     */
    private static final int SP_TYPE = ShareData.SEAL_MEETING;

    /**
     * 按值的类型写入：String、Integer、Boolean、Float、Long、Double 与 Set&lt;String&gt;；null 删除该键。
     */
    @SuppressWarnings("unchecked")
    public static void put(Context context, String key, Object value) {
        TeamsShareDataManager manager = TeamsShareDataManager.getInstance();
        // Null is checked first because null fails every instanceof test; a null value deletes the
        // key instead of storing anything.
        if (value == null) {
            manager.remove(SP_TYPE, key);
        } else if (value instanceof String) {
            manager.put(key, (String) value, SP_TYPE);
        } else if (value instanceof Integer) {
            manager.put(key, (Integer) value, SP_TYPE);
        } else if (value instanceof Boolean) {
            manager.put(key, (Boolean) value, SP_TYPE);
        } else if (value instanceof Float) {
            manager.put(key, (Float) value, SP_TYPE);
        } else if (value instanceof Long) {
            manager.put(key, (Long) value, SP_TYPE);
        } else if (value instanceof Double) {
            manager.put(key, (Double) value, SP_TYPE);
        } else if (value instanceof Set) {
            // Any Set is passed on as Set<String>; the cast is unchecked.
            manager.putStringSet(key, (Set<String>) value, SP_TYPE);
        } else {
            // Any other type, for example a Character 'x', is stored as its toString text "x" and
            // can then only be read back as a String.
            manager.put(key, value.toString(), SP_TYPE);
        }
    }

    /**
     * 读取字符串，不存在时返回空串。
     */
    public static String get(Context context, String key) {
        // Same as get with a "" default, so a missing key and a stored empty string give the same
        // result.
        return TeamsShareDataManager.getInstance().getString(key, "", SP_TYPE);
    }

    /**
     * 按默认值的类型读取，不存在时返回默认值；Set 以 HashSet 返回。
     */
    public static Object get(Context context, String key, Object defaultValue) {
        TeamsShareDataManager manager = TeamsShareDataManager.getInstance();
        if (defaultValue instanceof String) {
            return manager.getString(key, (String) defaultValue, SP_TYPE);
        } else if (defaultValue instanceof Integer) {
            return manager.getInt(key, (Integer) defaultValue, SP_TYPE);
        } else if (defaultValue instanceof Boolean) {
            return manager.getBoolean(key, (Boolean) defaultValue, SP_TYPE);
        } else if (defaultValue instanceof Float) {
            return manager.getFloat(key, (Float) defaultValue, SP_TYPE);
        } else if (defaultValue instanceof Long) {
            return manager.getLong(key, (Long) defaultValue, SP_TYPE);
        } else if (defaultValue instanceof Double) {
            return manager.getDouble(key, (Double) defaultValue, SP_TYPE);
        } else if (defaultValue instanceof Set) {
            // The presence check comes first so a missing key returns the caller's own default
            // object; a present key returns a new HashSet copy, so later changes by the caller do
            // not reach the store.
            if (!manager.hasKey(key, SP_TYPE)) {
                return defaultValue;
            }
            Set<String> set = manager.getStringSet(key, SP_TYPE);
            return set == null ? defaultValue : new HashSet<>(set);
        }
        // A null default, or a default of any other type, reads the value as a String when the key
        // exists and returns the default otherwise, which matches how put stores other types
        // through toString.
        return manager.hasKey(key, SP_TYPE) ? manager.getString(key, null, SP_TYPE) : defaultValue;
    }

    public static long getLong(Context context, String key) {
        // A missing key reads as 0.
        return TeamsShareDataManager.getInstance().getLong(key, 0L, SP_TYPE);
    }

    /**
     * spType 对应 {@link ShareData} 中的存储，判断其中是否有该键。
     */
    public static boolean isContainKeyForMMKV(String key, int spType) {
        return TeamsShareDataManager.getInstance().hasKey(key, spType);
    }

    /**
     * 清空本存储中除 exceptKeys 之外的所有键。
     */
    public static void clearExceptKey(Context context, List<String> exceptKeys) {
        TeamsShareDataManager manager = TeamsShareDataManager.getInstance();
        String[] keys = manager.getAllKey(SP_TYPE);
        // When the store reports no key array, nothing is removed.
        if (keys == null) {
            return;
        }
        List<String> toRemove = new ArrayList<>();
        for (String key : keys) {
            // A null exceptKeys list removes every key in the store; matching is by exact string
            // equality.
            if (exceptKeys == null || !exceptKeys.contains(key)) {
                toRemove.add(key);
            }
        }
        if (!toRemove.isEmpty()) {
            // Keys are collected first and removed in one batch call, and the call is skipped when
            // nothing is to go.
            manager.remove(SP_TYPE, toRemove.toArray(new String[0]));
        }
    }
}
