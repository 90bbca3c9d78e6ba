/*
 * A process-wide singleton that routes typed reads and writes to one of six MMkvShareCache stores,
 * chosen by a ShareData int. Non-user stores open on first use in getSelectSP and stay cached in
 * public fields. The user store opens only through initUserSP, and its name includes the user id,
 * so until then user reads return the caller's default and user writes are logged and dropped.
 * Readers fall back to the given default, or an empty set for getStringSet, and writers log an
 * error instead of throwing. getAnyTypeValue reads the serialized typed form written by
 * MMkvShareCache.putTypedValue.
 */
package cn.rongcloud.cache;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.ContextManager;

import java.util.HashSet;
import java.util.Set;

public class TeamsShareDataManager {
    /**
     * The instance is built on the first getInstance call, and class initialization makes that
     * happen once. ContextManager.getContext must already return a context at that point.
     */
    private static final class InstanceHolder {
        private static final TeamsShareDataManager mInstance = new TeamsShareDataManager(ContextManager.getContext());
    }

    private final Context mContext;

    /**
     * Holds the id whose store userCache currently holds, and initUserSP compares against it to
     * decide whether to reopen.
     */
    private String mUserId;

    // 用户相关缓存
    public static final String SP_USER = "teams_user_sp";

    // 设备相关缓存
    public static final String SP_DEVICES = "teams_device_sp";

    // 团队之间共享的缓存
    public static final String SP_TEAMS = "teams_sp";

    // 会议相关缓存
    public static final String SP_SEAL_MEETING = "teams_seal_meeting";

    // cookie相关存储
    public static final String SP_COOKIE_STORE = "teams_cookie_store";

    // RceSp相关存储
    public static final String SP_RCE_SP = "teams_rce_sp";

    /**
     * getSelectSP fills these fields lazily, except userCache, which only initUserSP sets.
     */
    public MMkvShareCache userCache;
    public MMkvShareCache deviceCache;
    public MMkvShareCache teamCache;
    public MMkvShareCache sealMeetingCache;
    public MMkvShareCache cookieStoreCache;
    public MMkvShareCache rceSpCache;

    private final String TAG = getClass().getSimpleName();

    private TeamsShareDataManager(Context mContext) {
        this.mContext = mContext;
    }

    public static TeamsShareDataManager getInstance() {
        return InstanceHolder.mInstance;
    }


    /**
     * Only DEVICES through RCE_SP open their own store. USER and any other value fall through to
     * userCache, which is null until initUserSP succeeds. A failure while opening a store gives null.
     */
    public MMkvShareCache getSelectSP(@ShareData int iSpName) {
        try {
            if (iSpName == ShareData.DEVICES) {
                // Each branch opens its store once and reuses it. An open that throws leaves the
                // field null, so the next call tries again.
                if (deviceCache == null) {
                    deviceCache = new MMkvShareCache(mContext, SP_DEVICES);
                }
                return deviceCache;
            } else if (iSpName == ShareData.TEAMS) {
                if (teamCache == null) {
                    teamCache = new MMkvShareCache(mContext, SP_TEAMS);
                }
                return teamCache;
            }else if (iSpName == ShareData.SEAL_MEETING) {
                if (sealMeetingCache == null) {
                    sealMeetingCache = new MMkvShareCache(mContext, SP_SEAL_MEETING);
                }
                return sealMeetingCache;
            } else if (iSpName == ShareData.COOKIE_STORE) {
                if (cookieStoreCache == null) {
                    cookieStoreCache = new MMkvShareCache(mContext, SP_COOKIE_STORE);
                }
                return cookieStoreCache;
            }
            else if (iSpName == ShareData.RCE_SP) {
                if (rceSpCache == null) {
                    rceSpCache = new MMkvShareCache(mContext, SP_RCE_SP);
                }
                return rceSpCache;
            }
        } catch (Exception e) {
            loggerException(e);
            return null;
        }
        return userCache;
    }

    /**
     * Returns early only when the id is unchanged and the store is open. Otherwise the store name
     * is the prefix plus the id, for example "42" gives "teams_user_sp42" before MMkvShareCache
     * appends "_" and the package name. A null id concatenates as "null".
     */
    public void initUserSP(String userId) {
        if (TextUtils.equals(userId, mUserId) && userCache != null) {
            return;
        }
        this.mUserId = userId;
        Log.d(TAG, "环境变量initUserSP: userCache != null："+(userCache != null));
        try {
            userCache = new MMkvShareCache(mContext, SP_USER + mUserId);
        } catch (Exception e) {
            // mUserId has already been updated, but a null userCache still fails the early-return
            // check, so a later call with the same id retries the open.
            userCache = null;
            loggerException(e);
        }
    }

    /**
     * getSelectSP opens the TEAMS store the same way on demand, so this only moves the open
     * earlier. A failure leaves teamCache null.
     */
    public void initTeamSP() {
        if (teamCache != null) {
            return;
        }
        try {
            teamCache = new MMkvShareCache(mContext, SP_TEAMS);
        } catch (Exception e) {
            loggerException(e);
        }
    }

    public String getString(String key, String defaultValue, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        // Readers return the caller's default when the store is unavailable, which happens for
        // userCache before initUserSP or for any store after an open failure.
        if (spr == null) {
            Log.d(TAG, "环境变量getString:spr == null ："+iSpName);
            return defaultValue;
        }
        return spr.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr == null) {
            return defaultValue;
        }
        return spr.getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr == null) {
            return defaultValue;
        }
        return spr.getFloat(key, defaultValue);
    }

    public int getInt(String key, int defaultValue, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr == null) {
            return defaultValue;
        }
        return spr.getInt(key, defaultValue);
    }

    public <T extends Parcelable> T getParcelable(String key, Class<T> tClass, T defaultValue, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr == null) {
            return defaultValue;
        }
        return spr.getParcelable(key, tClass, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        Log.d(TAG, "环境变量getBoolean: key:"+key);
        if (spr == null) {
            return defaultValue;
        }
        return spr.getBoolean(key, defaultValue);
    }

    /**
     * With no store this returns an empty HashSet. Otherwise MMkvShareCache supplies its own fresh
     * empty set for a missing key.
     */
    public Set<String> getStringSet(String key, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr == null) {
            return new HashSet<>();
        }
        return spr.getStringSet(key);
    }


    public double getDouble(String key, double defaultValue, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr == null) {
            return defaultValue;
        }
        return spr.getDouble(key, defaultValue);
    }

    /**
     * The overload is chosen by the argument's compile-time type: 5 picks put(int), 5L picks
     * put(long), and a boxed Integer unboxes to put(int).
     */
    public void put(String key, double value, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr != null) {
            spr.putDouble(key, value);
        } else {
            Log.e(TAG, "Attempted to write to a null MMkvShareCache instance. iSpName: " + iSpName
                    + ". Have you called initUserSP() for user-specific data?");
        }
    }

    public void put(String key, String value, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        Log.d(TAG, "环境变量put: iSpName："+iSpName+" spr != null:"+(spr != null));

        if (spr != null) {
            spr.putString(key, value);
        } else {
            Log.e(TAG, "环境变量putAttempted to write to a null MMkvShareCache instance. iSpName: " + iSpName
                    + ". Have you called initUserSP() for user-specific data?");
        }
    }

    public void put(String key, int value, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr != null) {
            spr.putInt(key, value);
        } else {
            Log.e(TAG, "Attempted to write to a null MMkvShareCache instance. iSpName: " + iSpName
                    + ". Have you called initUserSP() for user-specific data?");
        }
    }

    public void put(String key, float value, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr != null) {
            spr.putFloat(key, value);
        } else {
            Log.e(TAG, "Attempted to write to a null MMkvShareCache instance. iSpName: " + iSpName
                    + ". Have you called initUserSP() for user-specific data?");
        }
    }

    public void put(String key, long value, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr != null) {
            spr.putLong(key, value);
        } else {
            Log.e(TAG, "Attempted to write to a null MMkvShareCache instance. iSpName: " + iSpName
                    + ". Have you called initUserSP() for user-specific data?");
        }
    }

    public void putStringSet(String key, Set<String> value, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr != null) {
            spr.putStringSet(key, value);
        } else {
            Log.e(TAG, "Attempted to write to a null MMkvShareCache instance. iSpName: " + iSpName
                    + ". Have you called initUserSP() for user-specific data?");
        }
    }

    public void put(String key, boolean value, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr != null) {
            spr.putBoolean(key, value);
        } else {
            Log.e(TAG, "Attempted to write to a null MMkvShareCache instance. iSpName: " + iSpName
                    + ". Have you called initUserSP() for user-specific data?");
        }
    }

    public void putParcelable(String key, Parcelable value, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr != null) {
            spr.putParcelable(key, value);
        } else {
            Log.e(TAG, "Attempted to write to a null MMkvShareCache instance. iSpName: " + iSpName
                    + ". Have you called initUserSP() for user-specific data?");
        }
    }

    /**
     * Only the plain key is checked, so entries written by putTypedValue under key + "_type" do
     * not count.
     */
    public boolean hasKey(String key, @ShareData int iSpName) {
        MMkvShareCache spr = getSelectSP(iSpName);
        if (spr != null) {
            return spr.contains(key);
        }
        return false;
    }

    /**
     * A null keys array is ignored, and any exception is logged instead of thrown.
     */
    public void remove(@ShareData int iSpName, String... keys) {
        try {
            if (keys != null) {
                MMkvShareCache spr = getSelectSP(iSpName);
                if (spr != null) {
                    spr.remove(keys);
                }
            }
        } catch (Exception e) {
            loggerException(e);
        }
    }

    /**
     * Clears every key in the chosen store, not only keys written through this manager.
     */
    public void clearAll(@ShareData int iSpName) {
        try {

            MMkvShareCache spr = getSelectSP(iSpName);
            if (spr != null) {
                spr.clear();
            }
        } catch (Exception e) {
            loggerException(e);
        }
    }

    /**
     * 清除所有缓存
     */
    public void clearAllCache() {
        // Each store is cleared in its own try, so one failure does not stop the rest. USER clears
        // the current user's store only after initUserSP has opened it, while the other stores are
        // opened here if needed just to clear them.
        int types[] = {ShareData.USER, ShareData.DEVICES, ShareData.TEAMS, ShareData.SEAL_MEETING,ShareData.COOKIE_STORE,ShareData.RCE_SP};
        for (int iSpName : types) {
            try {
                MMkvShareCache spr = getSelectSP(iSpName);
                if (spr != null) {
                    spr.clear();
                }
            } catch (Exception e) {
                loggerException(e);
            }
        }
    }

    /**
     * Returns every key of the chosen store, or null when the store is missing or the call fails.
     */
    public String[] getAllKey(@ShareData int iSpName) {
        try {

            MMkvShareCache spr = getSelectSP(iSpName);
            if (spr != null) {
                return spr.getAllKey(iSpName);
            }
        } catch (Exception e) {
            loggerException(e);
        }
        return null;
    }

    /**
     * An exception with a null or empty message is not logged at all.
     */
    private void loggerException(Exception e) {
        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
            Log.e(TAG, "环境变量："+e.getMessage());
        }
    }

    // 用于读取存储的任意类型的值
    public Object getAnyTypeValue(String key,@ShareData int iSpName) {
        // 0 is not a ShareData value and is rejected here. Other unknown values reach getSelectSP
        // and resolve to userCache.
        if (TextUtils.isEmpty(key) || iSpName == 0) return null;
        MMkvShareCache spr = getSelectSP(iSpName);
        // A value comes back only when the plain key exists in the store and a serialized entry
        // exists under key + "_type". In every other case the result is null.
        if (spr != null && spr.contains(key)) {
            return spr.getTypedValue(key);
        }
        return null;
    }
}
