/*
 * Keeps a process-wide singleton over one private SharedPreferences file that holds config
 * strings, permission data and one-off guide flags. init must run first: until then, every cache
 * method does nothing and every getter returns its default (an empty string, false, or the current
 * time). Writes use apply, so the in-memory values change at once while the disk write happens in
 * the background. clearAuthConfig resets the permission and config entries and leaves the guide
 * flags alone.
 */
package com.brivario.teamslib.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class TeamsCacheUtil {

    /**
     * This is null until init runs; the cache and get methods check it before use.
     */
    private SharedPreferences sharedPreferences;

    /**
     * These names are the stored preference keys, so renaming one leaves data already saved under
     * the old name unread.
     */
    public static final String KEY_APP_COMMON_EXTEND_CONFIG = "commonAppExtendData";
    public static final String KEY_APP_CONFIG = "teams_app_config";
    public static final String KEY_APP_PERMISSION_MENUS = "appPermissionMenus";
    public static final String KEY_CONTACT_PERMISSION_CONFIG = "contactPermissionConfig";

    public static final String KEY_APP_CLIENT_GUIDE_MORE_IS_SHOW = "client_guide_more_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_TASK_IS_SHOW = "client_guide_task_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_CLOUDDOC_SEND_IS_SHOW = "client_guide_clouddoc_send_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_CLOUDDOC_CREATE_IS_SHOW = "client_guide_clouddoc_create_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_DRAWER_IS_SHOW = "client_guide_drawer_is_show";
    public static final String KEY_APP_CLIENT_OPTION_RTC_IS_SHOW = "client_guide_option_rtc_is_show";
    private static final String TEAMS_CACHE = "TEAMS_CACHE";

    private TeamsCacheUtil() {
    }




    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes sure it is built only once, even across threads.
     */
    private static class CacheUtilHelper {
        private static final TeamsCacheUtil INSTANCE = new TeamsCacheUtil();
    }

    public static TeamsCacheUtil getInstance() {
        return CacheUtilHelper.INSTANCE;
    }

    /**
     * This can be called again; it only swaps in the preferences that the given context returns
     * for the TEAMS_CACHE file name.
     */
    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(TEAMS_CACHE, Context.MODE_PRIVATE);
    }

    /**
     * Stores the data along with a companion key "appPermissionMenus_updateTime" that holds the
     * write time in milliseconds. Both go through one editor, so they are applied together.
     */
    public void cacheAppPermissionMenu(String data) {
        if (sharedPreferences != null) {
            long time = System.currentTimeMillis();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_APP_PERMISSION_MENUS, data);
            editor.putLong(KEY_APP_PERMISSION_MENUS + "_updateTime", time);
            editor.apply();
        }
    }

    /**
     * Returns "" both when nothing was cached and when init has not run, so callers cannot tell
     * the two cases apart.
     */
    public String getAppPermissionMenu() {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(KEY_APP_PERMISSION_MENUS, "");
        }
        return "";
    }

    public String getContactPermissionConfig() {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(KEY_CONTACT_PERMISSION_CONFIG, "");
        }
        return "";
    }

    public String getCommonAppExtendData() {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(KEY_APP_COMMON_EXTEND_CONFIG, "");
        }
        return "";
    }

    /**
     * Falls back to the current time when no timestamp exists or init has not run, so never-cached
     * data looks freshly updated. After clearAuthConfig it returns 0 instead.
     */
    public long getAppPermissionMenuUpdateTime() {
        long time = System.currentTimeMillis();
        if (sharedPreferences != null) {
            time = sharedPreferences.getLong(KEY_APP_PERMISSION_MENUS + "_updateTime", time);
        }
        return time;
    }

    /**
     * Only the data is stored here; unlike cacheAppPermissionMenu, no update time is recorded.
     */
    public void cacheSearchAndContactPermissionConfig(String data) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CONTACT_PERMISSION_CONFIG, data);
            editor.apply();
        }
    }

    public void cacheCommonAppExtendConfig(String data) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_APP_COMMON_EXTEND_CONFIG, data);
            editor.apply();
        }
    }

    /**
     * Each guide flag defaults to false when unset and has a matching getter that reads the same
     * key.
     */
    public void cacheAppMoreGuide(boolean isShow) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_APP_CLIENT_GUIDE_MORE_IS_SHOW, isShow);
            editor.apply();
        }
    }

    public boolean getAppMoreGuide() {
        boolean moreGuide = false;
        if (sharedPreferences != null) {
            moreGuide = sharedPreferences.getBoolean(KEY_APP_CLIENT_GUIDE_MORE_IS_SHOW, false);
        }
        return moreGuide;
    }

    public boolean getAppTaskGuide(){
        boolean moreGuide = false;
        if (sharedPreferences != null) {
            moreGuide = sharedPreferences.getBoolean(KEY_APP_CLIENT_GUIDE_TASK_IS_SHOW, false);
        }
        return moreGuide;
    }
    public boolean getAppOptionRtcGuide(){
        boolean moreGuide = false;
        if (sharedPreferences != null) {
            moreGuide = sharedPreferences.getBoolean(KEY_APP_CLIENT_OPTION_RTC_IS_SHOW, false);
        }
        return moreGuide;
    }
    public void cacheAppTaskGuide(boolean isShow) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_APP_CLIENT_GUIDE_TASK_IS_SHOW, isShow);
            editor.apply();
        }
    }

    public boolean getAppCloudDocSendGuide() {
        boolean clouddocSendGuide = false;
        if (sharedPreferences != null) {
            clouddocSendGuide = sharedPreferences.getBoolean(KEY_APP_CLIENT_GUIDE_CLOUDDOC_SEND_IS_SHOW, false);
        }
        return clouddocSendGuide;
    }

    public void cacheAppCloudDocSendGuide(boolean isShow) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_APP_CLIENT_GUIDE_CLOUDDOC_SEND_IS_SHOW, isShow);
            editor.apply();
        }
    }

    public boolean getAppCloudDocCreateGuide() {
        boolean clouddocCreateGuide = false;
        if (sharedPreferences != null) {
            clouddocCreateGuide = sharedPreferences.getBoolean(KEY_APP_CLIENT_GUIDE_CLOUDDOC_CREATE_IS_SHOW, false);
        }
        return clouddocCreateGuide;
    }

    public void cacheAppCloudDocCreateGuide(boolean isShow) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_APP_CLIENT_GUIDE_CLOUDDOC_CREATE_IS_SHOW, isShow);
            editor.apply();
        }
    }

    public boolean getAppDrawerGuide() {
        boolean drawerGuide = false;
        if (sharedPreferences != null) {
            drawerGuide = sharedPreferences.getBoolean(KEY_APP_CLIENT_GUIDE_DRAWER_IS_SHOW, false);
        }
        return drawerGuide;
    }
    public void cacheAppOptionRtcGuide(boolean isShow) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_APP_CLIENT_OPTION_RTC_IS_SHOW, isShow);
            editor.apply();
        }
    }
    public void cacheAppDrawerGuide(boolean isShow) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_APP_CLIENT_GUIDE_DRAWER_IS_SHOW, isShow);
            editor.apply();
        }
    }

    /**
     * Overwrites the whole stored config string, which getTeamsAppConfig returns unchanged.
     */
    public void cacheTeamsConfig(String data) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_APP_CONFIG, data);
            editor.apply();
        }
    }

    public String getTeamsAppConfig() {
        String data = "";
        if (sharedPreferences != null) {
            data = sharedPreferences.getString(KEY_APP_CONFIG, "");
        }
        return data;
    }

    /**
     * Keeps just one value, built as userId + "_" + messageType. For example, "u7" and "text"
     * store "u7_text", and a later call replaces it; a null argument is written as the text
     * "null".
     */
    public void cacheRecieveMessgeObjectName(String userId, String messageType) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("recieveMessgeObjectName", userId + "_" + messageType);
            editor.apply();
        }
    }

    /**
     * Returns the combined string as stored; nothing here splits it back into user id and type.
     */
    public String getRecieveMessgeObjectName() {
        String data = "";
        if (sharedPreferences != null) {
            data = sharedPreferences.getString("recieveMessgeObjectName", "");
        }
        return data;
    }

    /**
     * Resets the permission menus, their update time, the app config and the contact permission
     * config in one apply. The guide flags, extend data and message object name are kept.
     */
    public void clearAuthConfig() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_APP_PERMISSION_MENUS, "");
        // Writing 0 instead of removing the key means getAppPermissionMenuUpdateTime returns 0,
        // not the current time, after a clear.
        editor.putLong(KEY_APP_PERMISSION_MENUS + "_updateTime", 0L);
        editor.putString(KEY_APP_CONFIG, "");
        editor.putString(KEY_CONTACT_PERMISSION_CONFIG, "");
        editor.apply();
    }
}
