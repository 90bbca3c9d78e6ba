package cn.rongcloud.rce.kit.lock.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved state of the pattern lock: whether unlocking by pattern is allowed, and how many wrong
 * patterns were drawn in a row. A password login allows it again and clears the count.
 */
public class PatternLockManager {

    private static final String PREF_NAME = "rce_pattern_lock";
    private static final String KEY_ALLOWED = "is_allowed";
    private static final String KEY_ERROR_COUNT = "error_count";

    private PatternLockManager() {
    }

    public static void setIsAllowed(Context context, boolean allowed) {
        preferences(context).edit().putBoolean(KEY_ALLOWED, allowed).apply();
    }

    public static void setErrorCount(Context context, int count) {
        preferences(context).edit().putInt(KEY_ERROR_COUNT, count).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
