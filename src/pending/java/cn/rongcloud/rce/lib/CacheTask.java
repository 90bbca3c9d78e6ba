/*
 * Keeps login, session and UI preference values in the private SharedPreferences file RceSp,
 * served through one lazily created instance. onInit or init must run before most calls, because
 * they read and write through securitySharedPreference and throw NullPointerException while it is
 * null; only getUserId and the two isCacheValid variants check for that. The userId field mirrors
 * the stored user id, and the login-record list methods match against this copy. Cache validity,
 * the current staff profile, search history and sync state come from combining these preferences
 * with the dispatcher's per-user database and HTTP helper.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheTask extends ITask {
    private CacheTask() {
    }

    /**
     * Holder idiom: the JVM creates sIns only when getInstance first touches this nested class,
     * and class initialisation guarantees that happens once even across threads.
     */
    private static class SingleTonHolder {
        private static CacheTask sIns = new CacheTask();
    }

    public static CacheTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Backs almost every cached value here; it stays null until onInit or init opens the file.
     */
    private SharedPreferences securitySharedPreference;
    /**
     * In-memory copy of the stored user id, loaded at init, replaced by cacheLoginInfo and
     * refreshed by getMyStaffInfo; getUserId reads the preference instead, and clearAllCache does
     * not reset this field.
     */
    private String userId;
    public static final String RCE_SP = "RceSp";
    private static final String SP_KEY_USER_ID = "userId";
    private static final String SP_KEY_TOKEN = "token";
    private static final String SP_KEY_APP_KEY = "appkey";
    private static final String SP_KEY_DEVICE_ID = "deviceId";
    private static final String SP_KEY_ACCOUNT = "account";
    private static final String SP_KEY_MOBILE = "mobile";
    private static final String SP_KEY_JOIN_MEETING_ID = "meetingId";
    private static final String SP_KEY_JOIN_MEETING_JOIN_PWD = "joinPwd";
    private static final String SP_KEY_JOIN_MEETING_CONTROL_PWD = "controlPwd";
    private static final String SP_KEY_IS_NEED_PRIVACY_DIALOG = "isNeed";
    private static final String SP_KEY_IGNORE_UPDATE_VERSION_CODE = "ignoreUpdateVersionCode";
    private static final String SP_KEY_VERSION_CODE = "versionCode";
    private static final String SP_KEY_CODE = "code";
    private static final String SP_KEY_DEBUG_MODE = "debugMode";
    private static final String SP_KEY_SERVER_CONFIG = "serverConfig";
    private static final String SP_KEY_PWD_SECURITY = "pwdSecurity";
    private static final String SP_KEY_MOBILE_ACCESS = "mobileAccess";
    private static final String SP_KEY_MEETING_CAMERA_ENABLE = "cameraEnable";
    private static final String SP_KEY_MEETING_MIC_ENABLE = "micEnable";
    private static final String SP_KEY_IS_FIRST_RESET_PWD = "isFirstResetPwd";
    private static final String SP_KEY_REFRESH_TIME = "refresh_time";
    private static final String SP_KEY_RESTART_JSON = "restartJson";
    private static final String SP_KEY_LOGIN_TIME ="lastLoginTime";
    private static final String SP_KEY_FILEASSISTANT="fileAssistant";
    /**
     * Holds a Gson-encoded JSON array of user ids, for example ["a","b"], maintained by the
     * login-record methods at the end of the class.
     */
    private static final String SP_LOGINLIST = "loginlist";

    @Override
    public void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        // Opens the preference file and loads the last stored user id so the login-record methods
        // have it before any login in this process.
        securitySharedPreference = context.getSharedPreferences(RCE_SP, Context.MODE_PRIVATE);
        userId = securitySharedPreference.getString(SP_KEY_USER_ID, null);

    }

    /**
     * Same setup as onInit but without super.onInit, so methods that go through taskDispatcher
     * still depend on onInit having run.
     */
    public void init(Context context) {
        securitySharedPreference = context.getSharedPreferences(RCE_SP, Context.MODE_PRIVATE);
        userId = securitySharedPreference.getString(SP_KEY_USER_ID, null);
    }

    public void cacheNeedPrivacyDialog(boolean isNeed) {
        Editor editor = securitySharedPreference.edit();
        editor.putBoolean(SP_KEY_IS_NEED_PRIVACY_DIALOG, isNeed);
        editor.commit();
    }

    public boolean isNeedPrivacyDialog() {
        // Defaults to true, so the dialog counts as needed until false has been stored.
        return securitySharedPreference.getBoolean(SP_KEY_IS_NEED_PRIVACY_DIALOG, true);
    }

    public void cacheIgnoreUpdateVersionCode(int ignoreUpdateVersionCode) {
        Editor editor = securitySharedPreference.edit();
        editor.putInt(SP_KEY_IGNORE_UPDATE_VERSION_CODE, ignoreUpdateVersionCode);
        editor.commit();
    }

    public int getIgnoreUpdateVersionCode() {
        // 0 when no version has been ignored yet.
        return securitySharedPreference.getInt(SP_KEY_IGNORE_UPDATE_VERSION_CODE, 0);
    }

    private static final String SP_KEY_ME_RED_DOT_VISIBLE = "visible";

    public void cacheMeRedDotVisible(boolean visible) {
        Editor editor = securitySharedPreference.edit();
        editor.putBoolean(SP_KEY_ME_RED_DOT_VISIBLE, visible);
        editor.commit();
    }

    public boolean getMeRedDotVisible() {
        // Defaults to true until cacheMeRedDotVisible(false) is stored.
        return securitySharedPreference.getBoolean(SP_KEY_ME_RED_DOT_VISIBLE, true);
    }

    /**
     * 缓存登录的关于用户相关信息
     */
    public void cacheLoginInfo(String userId, String account, String mobile, String token, String deviceId, int pwdSecurity,
                               boolean mobileAccess) {
        // The field is updated before the write so the login-record methods see the new user at
        // once; commit writes synchronously.
        this.userId = userId;
        Editor editor = securitySharedPreference.edit();
        editor.putString(SP_KEY_USER_ID, userId);
        editor.putString(SP_KEY_ACCOUNT, account);
        editor.putString(SP_KEY_MOBILE, mobile);
        editor.putString(SP_KEY_TOKEN, token);
        editor.putString(SP_KEY_DEVICE_ID, deviceId);
        editor.putInt(SP_KEY_PWD_SECURITY, pwdSecurity);
        editor.putBoolean(SP_KEY_MOBILE_ACCESS, mobileAccess);
        // Timestamp read back by getLoginLastTime, which returns 0 when no login was ever cached.
        editor.putLong(SP_KEY_LOGIN_TIME,System.currentTimeMillis());
        editor.commit();
    }

    /**
     * 缓存验证码
     */
    public void cacheCode(String code) {
        Editor editor = securitySharedPreference.edit();
        editor.putString(SP_KEY_CODE, code);
        editor.commit();
    }

    public void cacheFileAssistant() {
        Editor editor = securitySharedPreference.edit();
        // Always stores false; since getFileAssistant defaults to true, it reads true until this
        // has run once.
        editor.putBoolean(SP_KEY_FILEASSISTANT,false);
        editor.commit();

    }

    public boolean getFileAssistant() {
        return securitySharedPreference.getBoolean(SP_KEY_FILEASSISTANT,true);
    }

    /**
     * 获取缓存的验证码
     */
    public String getCode() {
        // Null when no code was cached.
        return securitySharedPreference.getString(SP_KEY_CODE, null);
    }

    /**
     * 缓存加入会议信息
     */
    public void cacheMeetingJoinInfo(String meetingId, String joinPwd, String controlPwd) {
        Editor editor = securitySharedPreference.edit();
        editor.putString(SP_KEY_JOIN_MEETING_ID, meetingId);
        editor.putString(SP_KEY_JOIN_MEETING_JOIN_PWD, joinPwd);
        editor.putString(SP_KEY_JOIN_MEETING_CONTROL_PWD, controlPwd);
        editor.commit();
    }

    /**
     * 获取加入会议的会议号
     */
    public String getMeetingId() {
        // Empty string rather than null when no meeting info is cached, as for getJoinPwd.
        return securitySharedPreference.getString(SP_KEY_JOIN_MEETING_ID, "");
    }

    /**
     * 获取加入会议的入会密码
     */
    public String getJoinPwd() {
        return securitySharedPreference.getString(SP_KEY_JOIN_MEETING_JOIN_PWD, "");
    }

    public void cacheToken(String token) {
        Editor editor = securitySharedPreference.edit();
        editor.putString(SP_KEY_TOKEN, token);
        editor.commit();
    }
    public void cacheVersionCode(int versionCode) {
        Editor editor = securitySharedPreference.edit();
        editor.putInt(SP_KEY_VERSION_CODE,versionCode);
        // apply writes in the background, unlike the commit used by most setters here;
        // getVersionCode returns -1 until a value lands.
        editor.apply();
    }

    public void cacheAppKey(String appKey) {
        Editor editor = securitySharedPreference.edit();
        editor.putString(SP_KEY_APP_KEY, appKey);
        editor.commit();
    }
    public String getCacheAppkey(){
        return securitySharedPreference.getString(SP_KEY_APP_KEY,null);

    }
    public  long getLoginLastTime( ){
        return securitySharedPreference.getLong(SP_KEY_LOGIN_TIME,0);

    }



    public void cacheDebugMode(boolean debugMode) {
        Editor editor = securitySharedPreference.edit();
        editor.putBoolean(SP_KEY_DEBUG_MODE, debugMode);
        editor.commit();
    }

    public void cacheServerConfigList(String serverConfig) {
        Editor editor = securitySharedPreference.edit();
        editor.putString(SP_KEY_SERVER_CONFIG, serverConfig);
        editor.commit();
    }

    public String getServerConfigList() {
        return securitySharedPreference.getString(SP_KEY_SERVER_CONFIG, "");
    }

    public boolean cacheRestartJson(Context context, String restartJson) {
        // Opens RceSp from the given Context rather than the field, so this pair works before
        // init; null is stored as an empty string and the return value is commit's success flag.
        Editor editor = context.getSharedPreferences(RCE_SP, Context.MODE_PRIVATE).edit();
        editor.putString(SP_KEY_RESTART_JSON, restartJson == null ? "" : restartJson);
        return editor.commit();
    }

    public String getRestartJson(Context context) {
        return context.getSharedPreferences(RCE_SP, Context.MODE_PRIVATE).getString(SP_KEY_RESTART_JSON, "");
    }


    public void cacheFirstOpenAppTemp(long templateId) {
        Editor editor = securitySharedPreference.edit();
    }

    public String getUserId() {
        // Returns an empty string both before init and when no user id is stored.
        return securitySharedPreference != null ? securitySharedPreference.getString(SP_KEY_USER_ID, "") : "";
    }

    public String getCookie() {
        return taskDispatcher.getHttpClientHelper().getCookie();
    }

    public String getToken() {
        return securitySharedPreference.getString(SP_KEY_TOKEN, null);
    }

    public String getAppKey() {
        return securitySharedPreference.getString(SP_KEY_APP_KEY, null);
    }

    /**
     * 判断缓存是否有效
     */
    public boolean isCacheValid() {
        // Valid needs all three: a token and app key are stored and the key equals the configured
        // IM app key, the stored user's database opens, and a current user record exists in it.
        if (securitySharedPreference == null) return false;
        String cacheAppkey = securitySharedPreference.getString(SP_KEY_APP_KEY, null);
        // TextUtils.isEmpty treats null and "" alike, so either missing value makes the token
        // check fail.
        boolean validToken = !TextUtils.isEmpty(getToken()) && !TextUtils.isEmpty(cacheAppkey);
        if (validToken) {
            // Example: cached key A with configured key B gives false even with a token present.
            validToken = cacheAppkey.equals(FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());
        }
        boolean validUser = false;
        String userId = securitySharedPreference.getString(SP_KEY_USER_ID, null);
        // Uses the stored id, which is null when nobody has logged in.
        boolean isDBInit = taskDispatcher.initDB(userId);
        if (isDBInit) {
            validUser = taskDispatcher.getCurrentUserInfo() != null; // user相关数据已经保存到db
            if (validUser) {
                // Visitors skip the sync check; for other user types isDBInit becomes false when
                // no STAFF version was saved, i.e. VersionHelper reports -1.
                if (!UserType.VISITOR.equals(taskDispatcher.getCurrentUserInfo().getUserType())) {
                    isDBInit = isSyncDataEffective();
                }
            }
            RceLog.d(TAG, "isSyncDataEffective()=" + isDBInit);
        }
        return validToken && isDBInit && validUser;
    }

    /**
     * 异步判断缓存是否有效，结果在主线程回调
     */
    public void isCacheValid(SimpleResultCallback<Boolean> simpleResultCallback) {
        // Answers false on the UI thread at once when either the preferences or the dispatcher is
        // still null.
        if (securitySharedPreference == null || taskDispatcher == null) {
            simpleResultCallback.onSuccessOnUiThread(false);
            return;
        }
        String userId = securitySharedPreference.getString(SP_KEY_USER_ID, null);
        // The database opens on the calling thread; only the user lookup and key comparison move
        // to the work handler.
        boolean isDBInit = taskDispatcher.initDB(userId);
        if (isDBInit) {
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    StaffInfo currentUserInfo = taskDispatcher.getCurrentUserInfo();
                    boolean validUser = currentUserInfo != null; // user相关数据已经保存到db
                    RceLog.d("CacheValid", "validUser=" + validUser);

                    String cacheAppkey = securitySharedPreference.getString(SP_KEY_APP_KEY, null);
                    RceLog.d("CacheValid", "cacheAppkey=" + cacheAppkey);
                    boolean validToken = !TextUtils.isEmpty(getToken()) && !TextUtils.isEmpty(cacheAppkey);
                    if (validToken) {
                        validToken = cacheAppkey.equals(FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());
                    }
                    RceLog.d("CacheValid", "isSyncDataEffective()=" + isSyncDataEffective());
                    RceLog.d("CacheValid", "validToken=" + validToken);
                    RceLog.d("CacheValid", "validUser=" + validUser);
                    // The result combines only the token/app-key check and the stored user;
                    // isSyncDataEffective is evaluated for the logs and does not change ret.
                    boolean ret = validToken && validUser;
                    RceLog.d("CacheValid", "ret=" + ret);
                    RceLog.d("CacheValid", "isSyncDataEffective=" + isSyncDataEffective());
                    RceLog.d("CacheValid", "ret=" + ret);
                    simpleResultCallback.onSuccessOnUiThread(ret);
                }
            });
        } else {
            simpleResultCallback.onSuccessOnUiThread(false);
        }
    }

    public String getDeviceId() {
        return securitySharedPreference.getString(SP_KEY_DEVICE_ID, null);
    }

    public StaffInfo getMyStaffInfo() {
        // When no current user is loaded, reloads the stored id into the field and lets the
        // dispatcher open that user's database if needed, then asks again; the result can still be
        // null.
        if (taskDispatcher.getCurrentUserInfo() == null) {
            userId = getUserId();
            taskDispatcher.initDBIfNeed(userId);
        }
        return taskDispatcher.getCurrentUserInfo();
    }

    public String getAccount() {
        return securitySharedPreference.getString(SP_KEY_ACCOUNT, "");
    }

    public String getMobile() {
        return securitySharedPreference.getString(SP_KEY_MOBILE, "");
    }

    public int getVersionCode() {
        return securitySharedPreference.getInt(SP_KEY_VERSION_CODE, -1);
    }

    public boolean isDebugMode() {
        return securitySharedPreference.getBoolean(SP_KEY_DEBUG_MODE, false);
    }

    public int getPwdSecurity() {
        // -1 until cacheLoginInfo stores a value, as getVersionCode also returns -1 when unset.
        return securitySharedPreference.getInt(SP_KEY_PWD_SECURITY, -1);
    }

    public boolean getMobileAccess() {
        // Defaults to true until a login or setMobileAccess stores false.
        return securitySharedPreference.getBoolean(SP_KEY_MOBILE_ACCESS, true);
    }

    public void setFirstResetPwdSuccess(boolean isFirstResetPwd) {
        // Catches the NullPointerException thrown when init has not run, so this setter can be
        // called early and only logs; other setters here have no such guard.
        try {
            Editor editor = securitySharedPreference.edit();
            editor.putBoolean(SP_KEY_IS_FIRST_RESET_PWD, isFirstResetPwd);
            editor.apply();
        } catch (NullPointerException e) {
            Log.e("setFirstResetPwdSuccess", "NullPointerException", e);
        }

    }

    public void setMobileAccess(boolean mobileAccess) {
        Editor editor = securitySharedPreference.edit();
        editor.putBoolean(SP_KEY_MOBILE_ACCESS, mobileAccess);
        editor.commit();
    }

    public boolean getMeetingCameraEnable() {
        return securitySharedPreference.getBoolean(SP_KEY_MEETING_CAMERA_ENABLE, true);
    }

    public void setMeetingCameraEnable(boolean enable) {
        Editor editor = securitySharedPreference.edit();
        editor.putBoolean(SP_KEY_MEETING_CAMERA_ENABLE, enable);
        editor.commit();
    }

    public boolean getMeetingMicEnable() {
        return securitySharedPreference.getBoolean(SP_KEY_MEETING_MIC_ENABLE, true);
    }

    public void setMeetingMicEnable(boolean enable) {
        Editor editor = securitySharedPreference.edit();
        editor.putBoolean(SP_KEY_MEETING_MIC_ENABLE, enable);
        editor.commit();
    }


    /**
     * 清除缓存数据
     */
    public void clearAllCache() {
        RceLog.d(TAG, "clearAllCache");
        // Removes only session keys, keeping account, mobile, meeting, privacy and version values,
        // which is why clearAccountCache is a separate call; apply makes the removal asynchronous.
        securitySharedPreference.edit()
                .remove(SP_KEY_USER_ID)
                .remove(SP_KEY_TOKEN)
                .remove(SP_KEY_APP_KEY)
                .remove(SP_KEY_DEVICE_ID)
                .remove(SP_KEY_DEBUG_MODE)
                .remove(SP_KEY_PWD_SECURITY)
                .remove(SP_KEY_IS_FIRST_RESET_PWD)
                .remove(SP_KEY_MOBILE_ACCESS)
                .apply();
        // After the local keys, ends the login in CacheManager and drops cookies and pending
        // requests held by the dispatcher's HTTP client.
        CacheManager.getInstance().quitLogin();
        taskDispatcher.getHttpClientHelper().clearAllCookie();
        taskDispatcher.getHttpClientHelper().cancelAllRequest();

    }

    public void clearAccountCache() {
        securitySharedPreference.edit().remove(SP_KEY_ACCOUNT).apply();
    }

    /**
     * 新增一条或者更新搜索记录到数据库
     */
    public void saveToSearchHistoryDb(String keyWord) {
        // Silently skips the write when no database helper is open for a user yet.
        if (taskDispatcher.getDbHelper() == null) return;
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_search_record (key_word, create_time) values(?, ?)";
        SQLiteStatement sqLiteStatement = db.compileStatement(sql);
        sqLiteStatement.bindString(1, keyWord);
        // This timestamp is what getSearchHistoryFromDb sorts on, so a re-saved keyword moves to
        // the top of the history.
        sqLiteStatement.bindLong(2, System.currentTimeMillis());
        sqLiteStatement.executeInsert();
        sqLiteStatement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 获取最近的搜索记录
     */
    public void getSearchHistory(int limit, SimpleResultCallback<List<String>> staffInfoSimpleResultCallback) {
        // Queries on the work handler and calls onSuccess on that thread, not the UI thread; with
        // a null callback nothing is queried.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (staffInfoSimpleResultCallback != null) {
                    List<String> results = getSearchHistoryFromDb(limit);
                    staffInfoSimpleResultCallback.onSuccess(results);
                }
            }
        });
    }

    private List<String> getSearchHistoryFromDb(int limit) {
        List<String> searchRecords = new ArrayList<>();
        if (taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
            // limit is concatenated into the SQL; for example limit 5 yields at most the five most
            // recent distinct keywords. With no database helper the list comes back empty.
            String sql = "select distinct key_word from t_search_record order by create_time desc limit " + limit;
            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                searchRecords.add(cursor.getString(0));
            }
            cursor.close();
        }
        return searchRecords;
    }

    /**
     * Stores the current time via apply; getRefreshTime returns 0 when none is stored.
     */
    public void cacheRefreshTime() {
        Editor editor = securitySharedPreference.edit();
        editor.putLong(SP_KEY_REFRESH_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public Long getRefreshTime() {
        return securitySharedPreference.getLong(SP_KEY_REFRESH_TIME, 0);
    }

    /**
     * True only when a database helper exists and VersionHelper holds a STAFF version other than
     * -1, meaning the full staff data was saved.
     */
    public boolean isSyncDataEffective() {
        boolean ret = false;
        if (taskDispatcher.getDbHelper() != null) {
            RceLog.d("CacheValid", "全量数据是否成功保存至数据库:"
                    + (VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF) != -1));
            long version = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF);
            ret = version != -1;
        }
        return ret;
    }

    /**
     *保存登录过的用户名（userid）
     */
    public void saveLoginRecord() {
        // Reads the JSON list, appends the in-memory userId when absent and writes it back with
        // apply; e.g. stored ["a"] with userId "b" becomes ["a","b"], while a repeated "a" leaves
        // it unchanged.
        List<String> loginlist = new ArrayList<>();
        String s = securitySharedPreference.getString(SP_LOGINLIST, null);
        Editor editor = securitySharedPreference.edit();
        Gson gson = new Gson();
        if (s != null) {
            loginlist = gson.fromJson(s, new TypeToken<List<String>>() {
            }.getType());
        }
        if (!loginlist.contains(userId)) {
            loginlist.add(userId);
        }
        editor.putString(SP_LOGINLIST, gson.toJson(loginlist));
        editor.apply();
    }

    /**
     * 判断登录过的用户名是否保存
     */
    public boolean isLoginRecord() {
        // Compares each stored id with the in-memory userId rather than the stored preference; a
        // missing list gives false.
        List<String> loginlist = new ArrayList<>();
        String s = securitySharedPreference.getString(SP_LOGINLIST, null);
        Gson gson = new Gson();
        if (s != null) {
            loginlist = gson.fromJson(s, new TypeToken<List<String>>() {
            }.getType());
        }
        for (String loginUser :
                loginlist) {
            if (loginUser.equals(userId)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 移除当前登录用户名
     */
    public void cleanCurrentLoginRecord() {
        List<String> loginlist = new ArrayList<>();
        String s = securitySharedPreference.getString(SP_LOGINLIST, null);
        Editor editor = securitySharedPreference.edit();
        Gson gson = new Gson();
        if (s != null) {
            loginlist = gson.fromJson(s, new TypeToken<List<String>>() {
            }.getType());
        }
        // Iterator removal drops every matching entry, duplicates included, without a
        // ConcurrentModificationException; the rewritten list keeps the others in order.
        for (Iterator<String> iterator = loginlist.iterator(); iterator.hasNext(); ) {
            if (iterator.next().equals(userId)) {
                iterator.remove();
            }
        }
        editor.putString(SP_LOGINLIST, gson.toJson(loginlist));
        editor.apply();
    }


}
