/*
 * Gives the app one shared place to read and write its login, settings and search-history data.
 * Most methods read or write a single named key in the RCE_SP section of TeamsShareDataManager,
 * each with its own default. Others go through taskDispatcher to reach the user's database, the
 * current user info and the HTTP helper, so they depend on onInit having set it. The userId field
 * is filled from the store in onInit and replaced by cacheLoginInfo, and the three login-list
 * methods compare against this field. getUserId and the daily-remind methods read the stored value
 * again on each call instead.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @desc 缓存相关的初始化任务
 */
public class CacheTask extends ITask {

    /**
     * Key for the wall-clock millis before which the update prompt should not show again.
     */
    public static final String TIP_UPDATE_NEXT_TIME = "tipUpdateNextTime";

    public static final String RCE_SP = "RceSp";
    public static final String KEY_VISIBLE = "visible";
    public static final String KEY_TOKEN = "token";

    /**
     * Holder idiom: the JVM builds sIns on the first getInstance call, and class initialization
     * makes sure only one instance is created across threads.
     */
    private static class SingleTonHolder {
        private static CacheTask sIns = new CacheTask();
    }

    public static CacheTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * In-memory copy of the logged-in user id, used by saveLoginRecord, isLoginRecord and
     * cleanCurrentLoginRecord. It stays null if onInit finds no stored id and cacheLoginInfo has
     * not run.
     */
    private String userId;
    /**
     * Held only in memory, so it reads 0 again after the process restarts.
     */
    private long checkUpdateTime;

    private CacheTask() {
    }

    /**
     * Reads the stored id with a null default, so the field is null rather than "" when nobody has
     * logged in.
     */
    @Override
    public void onInit(Application application, TaskDispatcher taskDispatcher) {
        super.onInit(application, taskDispatcher);

        // 提前获取userId
        userId = TeamsShareDataManager.getInstance().getString("userId",
                null, ShareData.RCE_SP);
    }

    @Override
    public void initContext(Application application) {
        // 部分初始化相关需要context的操作可以在这里放入
        super.initContext(application);
    }

    /**
     * 缓存提示更新app版本的时间
     */
    public void cacheTipUpdateNextTime(long nextTime) {
        // Stored as a long; getTipUpdateNextTime reads 0 when nothing was stored.
        TeamsShareDataManager.getInstance().put(TIP_UPDATE_NEXT_TIME, nextTime,
                ShareData.RCE_SP);
    }

    /**
     * 获取提示更新app版本的时间
     */
    public long getTipUpdateNextTime() {
        return TeamsShareDataManager.getInstance().getLong(TIP_UPDATE_NEXT_TIME, 0,
                ShareData.RCE_SP);
    }

    /**
     * 缓存我的模块小红点的显示状态
     *
     * @param visible 是否显示小红点
     */
    public void cacheMeRedDotVisible(boolean visible) {
        TeamsShareDataManager.getInstance().put(KEY_VISIBLE, visible, ShareData.RCE_SP);
    }

    /**
     * 获取我的模块小红点的显示状态
     *
     * @return 是否显示小红点
     */
    public boolean getMeRedDotVisible() {
        // The default is true, so the red dot shows until cacheMeRedDotVisible(false) is stored.
        return TeamsShareDataManager.getInstance().getBoolean(KEY_VISIBLE, true, ShareData.RCE_SP);
    }

    /**
     * Sets the userId field before writing to the store, so the login-list methods see the new
     * user at once. lastLoginTime is stamped with the current wall clock and read back by
     * getLoginLastTime.
     */
    public void cacheLoginInfo(String userId, String account, String deviceId, String token, int pwdSecurity
            , boolean useMobile) {
        Log.d(TAG, "cacheLoginInfo:userId: " + userId);
        this.userId = userId;
        TeamsShareDataManager.getInstance().put("userId", userId,
                ShareData.RCE_SP);
        TeamsShareDataManager.getInstance().put("account", account,
                ShareData.RCE_SP);
        TeamsShareDataManager.getInstance().put(KEY_TOKEN, token,
                ShareData.RCE_SP);
        TeamsShareDataManager.getInstance().put("deviceId", deviceId,
                ShareData.RCE_SP);
        TeamsShareDataManager.getInstance().put("pwdSecurity", pwdSecurity,
                ShareData.RCE_SP);
        TeamsShareDataManager.getInstance().put("mobileAccess", useMobile,
                ShareData.RCE_SP);
        TeamsShareDataManager.getInstance().put("lastLoginTime",
                System.currentTimeMillis(), ShareData.RCE_SP);
    }

    /** The device id stored with the last login (cacheLoginInfo), or "" before any login. */
    public String getDeviceId() {
        return TeamsShareDataManager.getInstance().getString("deviceId", "", ShareData.RCE_SP);
    }

    /**
     * Writes the same key as cacheLoginInfo; isCacheValid treats an empty token as an invalid
     * cache.
     */
    public void cacheToken(String token) {
        TeamsShareDataManager.getInstance().put(KEY_TOKEN, token, ShareData.RCE_SP);
    }


    public void cacheVersionCode(int versionCode) {
        TeamsShareDataManager.getInstance().put("versionCode", versionCode, ShareData.RCE_SP);
    }

    public void cacheAppKey(String appKey) {
        // The same "appkey" key is read by getCacheAppkey, getAppKey and isCacheValid.
        TeamsShareDataManager.getInstance().put("appkey", appKey, ShareData.RCE_SP);
    }

    public String getCacheAppkey() {
        return TeamsShareDataManager.getInstance().getString("appkey", "", ShareData.RCE_SP);
    }

    public long getLoginLastTime() {
        // Returns 0 when no login time has been cached.
        return TeamsShareDataManager.getInstance().getLong("lastLoginTime", 0, ShareData.RCE_SP);
    }

    public void cacheDebugMode(boolean isDebug) {
        TeamsShareDataManager.getInstance().put("debugMode", isDebug, ShareData.RCE_SP);
    }

    /**
     * Keeps the value only in the field and ignores the context, so it returns true every time.
     */
    public boolean cacheCheckUpdateTime(Context context, long checkUpdateTime) {
        this.checkUpdateTime = checkUpdateTime;
        return true;
    }

    public long getCheckUpdateTime(Context context) {
        return checkUpdateTime;
    }

    /**
     * Keeps the JSON of the last app restart (RestartBean), so BaseActivity can tell a restart
     * loop. The context is unused; the store is the app's shared data.
     */
    public boolean cacheRestartJson(Context context, String restartJson) {
        // A null value is stored as "", so reading after a null write matches the getRestartJson
        // default.
        TeamsShareDataManager.getInstance().put("restartJson", restartJson == null ? "" : restartJson, ShareData.RCE_SP);
        return true;
    }

    public String getRestartJson(Context context) {
        return TeamsShareDataManager.getInstance().getString("restartJson", "", ShareData.RCE_SP);
    }

    /**
     * The key is scoped per user. For example, user "u1" writes "u1_DailyRemindTime", and an empty
     * user id writes "_DailyRemindTime".
     */
    public void cacheDailyRemind() {
        String userId = getUserId();
        String key = userId + "_DailyRemindTime";
        TeamsShareDataManager.getInstance().put(key, System.currentTimeMillis(), ShareData.RCE_SP);
    }

    public boolean needDailyRemind() {
        String userId = getUserId();
        String key = userId + "_DailyRemindTime";
        long lastTime = TeamsShareDataManager.getInstance().getLong(key, 0,
                ShareData.RCE_SP);
        // With no stamp, lastTime is 0, so the first call returns true. A stamp at T checked at T
        // plus one day plus 1 ms also gives true, while a check at exactly T plus one day gives
        // false.
        return System.currentTimeMillis() - lastTime > TimeUtil.getOneDayMills();
    }

    /**
     * Reads the store on each call with a "" default; it can differ from the userId field once the
     * store is cleared.
     */
    public String getUserId() {
        return TeamsShareDataManager.getInstance().getString("userId",
                "", ShareData.RCE_SP);
    }

    public String getCookie() {
        // Needs taskDispatcher from onInit; it has no null guard.
        return taskDispatcher.getHttpClientHelper().getCookie();
    }

    public void cacheCode(String code) {
        TeamsShareDataManager.getInstance().put("code",
                code, ShareData.RCE_SP);
    }
    /*将文件助手标记置为false*/
    public void cacheFileAssistant() {
        // getFileAssistant defaults to true, so after this call the flag reads false until the
        // store is cleared.
        TeamsShareDataManager.getInstance().put("fileAssistant",
                false, ShareData.RCE_SP);
    }

    public boolean getFileAssistant() {
        return TeamsShareDataManager.getInstance().getBoolean("fileAssistant",
                true, ShareData.RCE_SP);
    }
    /**
     * Password strength level stored by cacheLoginInfo; -1 when no login stored one.
     */
    public int getPwdSecurity() {
        return TeamsShareDataManager.getInstance().getInt("pwdSecurity", -1, ShareData.RCE_SP);
    }

    /**
     * Meeting number of the call room kept for the user's calls; empty when none is kept.
     */
    public String getMeetingId() {
        return TeamsShareDataManager.getInstance().getString("meetingId", "", ShareData.RCE_SP);
    }

    /**
     * Join password of the meeting getMeetingId names; empty when none is kept.
     */
    public String getJoinPwd() {
        return TeamsShareDataManager.getInstance().getString("joinPwd", "", ShareData.RCE_SP);
    }

    public String getCode() {
        return TeamsShareDataManager.getInstance().getString("code",
                "", ShareData.RCE_SP);
    }

    public String getToken() {
        return TeamsShareDataManager.getInstance().getString(KEY_TOKEN,
                "", ShareData.RCE_SP);
    }

    /**
     * When the stored key is empty, writes a fixed default back to the store so later reads return
     * the same string. isCacheValid compares the stored key with the configured one, so a stored
     * value that differs from it fails that check.
     */
    public String getAppKey() {
        String appKey = TeamsShareDataManager.getInstance().getString("appkey",
                "", ShareData.RCE_SP);
        if (TextUtils.isEmpty(appKey)) {
            TeamsShareDataManager.getInstance().put("appkey", "APP_KEY_PLACEHOLDER", ShareData.RCE_SP);
            appKey = "APP_KEY_PLACEHOLDER";
        }
        return appKey;
    }

    /**
     * 判断缓存是否有效
     *
     * @param callback 缓存有效则回调true，否则回调失败
     */
    public void isCacheValid(final SimpleResultCallback<Boolean> callback) {
        // A null dispatcher means onInit has not run, so the method reports USER_CACHE_VALID
        // without touching the store.
        if (taskDispatcher == null) {
            callback.onFailOnUiThread(RceErrorCode.USER_CACHE_VALID);
            return;
        }
        String userId = TeamsShareDataManager.getInstance().getString("userId",
                "", ShareData.RCE_SP);
        Log.d(TAG,"isCacheValid: 初始化userId:" + userId);
        if (TextUtils.isEmpty(userId)) {
            Log.d(TAG,"isCacheValid: 初始化userId为空");
            callback.onFailOnUiThread(RceErrorCode.USER_CACHE_VALID);
            return;
        }
        // initDB receives the stored user id, which is why the empty-id check has to run first.
        boolean validDB = taskDispatcher.initDB(userId);// 检查数据库是否初始化成功
        SLog.d("Teams-Log", "CacheValid", "数据库初始化validDB=" + validDB);
        if (validDB) {
            // The cache counts as valid only if all four hold: the token is non-empty, the stored
            // appkey is non-empty, it equals the configured key, and the current user info is
            // loaded. For example, a stored appkey "a" against a configured "b" fails with
            // USER_CACHE_VALID.
            boolean hasUserInfo = taskDispatcher.getCurrentUserInfo() != null;
            String appkey = TeamsShareDataManager.getInstance().getString("appkey",
                    "", ShareData.RCE_SP);
            boolean ret = !(TextUtils.isEmpty(getToken()) ||
                    TextUtils.isEmpty(appkey) ||
                    !appkey.equals(FeatureConfigManager.getInstance().getRongIMInfo().getAppKey()) ||
                    !hasUserInfo);

            SLog.d("Teams-Log", "CacheValid", "数据库初始化ret=" + ret);
            if (ret) {
                callback.onSuccessOnUiThread(true);
                return;
            }
            callback.onFailOnUiThread(RceErrorCode.USER_CACHE_VALID);
            return;
        }
        // When database setup fails, isDatabaseAvalible picks the code: DB_VALID and DB_NO_EXIST
        // are passed on, and any other result becomes USER_CACHE_VALID. It may be called twice.
        if (taskDispatcher.isDatabaseAvalible() == RceErrorCode.DB_VALID) {
            callback.onFailOnUiThread(RceErrorCode.DB_VALID);
            return;
        }
        if (taskDispatcher.isDatabaseAvalible() == RceErrorCode.DB_NO_EXIST) {
            callback.onFailOnUiThread(RceErrorCode.DB_NO_EXIST);
            return;
        }
        callback.onFailOnUiThread(RceErrorCode.USER_CACHE_VALID);
    }


    /**
     * 注意，该方法可能会导致数据库开启
     */
    public StaffInfo getMyStaffInfo() {
        // The dispatcher's in-memory user wins, and its portrait is filled in place before it is
        // returned.
        if (taskDispatcher != null) {
            StaffInfo staffInfo = taskDispatcher.getCurrentUserInfo();
            if (staffInfo != null) {
                setStaffPortrait(staffInfo);
                return staffInfo;
            }
        }
        // 2.如果内存中没有数据，则从缓存中读取uid
        String userId = getUserId();
        if (TextUtils.isEmpty(userId)) {
            // Falls back to CacheManager's user id when RCE_SP holds none.
            userId = CacheManager.getInstance().getUserId();
        }
        if (TextUtils.isEmpty(userId)) {
            SLog.w("Teams-Log", TAG, "getMyStaffInfo: userId为空，无法获取用户信息");
            return null;
        }
        // 3.根据uid获取StaffInfo
        StaffInfo myStaffInfo = UserDataCacheManager.getInstance().getStaffInfo(userId);

        if (myStaffInfo == null) {
            SLog.w("Teams-Log", TAG, "getMyStaffInfo: 从数据库获取失败，尝试从服务器获取");
        }
        // A null result passes through setStaffPortrait unchanged and is returned as null.
        setStaffPortrait(myStaffInfo);
        return myStaffInfo;
    }


    /**
     * 更新当前用户信息及其缓存
     */
    public void updateMyStaffInfo(StaffInfo userInfo) {
        // A null user is ignored entirely. A missing dispatcher skips only the in-memory update,
        // and the cache is still refreshed.
        if (userInfo != null) {
            if (taskDispatcher != null) {
                taskDispatcher.updateCurrentUserInfo(userInfo);
            }
            UserDataCacheManager.getInstance().refreshStaffInfoCache(userInfo);
        }
    }


    private void setStaffPortrait(StaffInfo myStaffInfo) {
        if (myStaffInfo != null) {
            String portraitUrl = myStaffInfo.getPortraitUrl();
            // An empty portrait URL is replaced by a generated default avatar, and the passed
            // object itself is changed.
            portraitUrl = TextUtils.isEmpty(myStaffInfo.getPortraitUrl()) ? DefaultPortraitGenerate.generateDefaultAvatar(myStaffInfo) : portraitUrl;
            myStaffInfo.setPortraitUrl(portraitUrl);
        }
    }


    /**
     * 获取自己的用户account 即 id_userName, 如果无法获取用户信息或解析失败，则返回 ""
     *
     * @return id_userName
     */
    public String getMyUserAccount() {
        // Parses the user's extra JSON into StaffExtraInfo and joins the two parts. For example,
        // userId "42" with userName "bob" gives "42_bob". Parse errors and null pointers are
        // logged, and the result stays "".
        String account = "";
        StaffInfo myStaffInfo = getMyStaffInfo();
        if (myStaffInfo != null && !TextUtils.isEmpty(myStaffInfo.getExtra())) {
            Gson gson = new Gson();
            try {
                StaffExtraInfo staffExtraInfo = gson.fromJson(myStaffInfo.getExtra(), StaffExtraInfo.class);
                if (staffExtraInfo != null) {
                    account = myStaffInfo.getUserId() + "_" + staffExtraInfo.userName;
                }
            } catch (JsonSyntaxException e) {
                SLog.d("Teams-Log", TAG, e.getMessage());
            } catch (NullPointerException e) {
                SLog.d("Teams-Log", TAG, e.getMessage());
            }
        }
        return account;
    }


    /**
     * 获取自己的用户名
     *
     * @return userName
     */
    public String getMyUserNameAccount() {
        // Follows the same lookup and parse path as getMyUserAccount but returns only userName, or
        // "" when there is no extra or parsing fails.
        String userName = "";
        StaffInfo myStaffInfo = getMyStaffInfo();
        if (myStaffInfo != null && !TextUtils.isEmpty(myStaffInfo.getExtra())) {
            Gson gson = new Gson();
            try {
                StaffExtraInfo staffExtraInfo = gson.fromJson(myStaffInfo.getExtra(), StaffExtraInfo.class);
                if (staffExtraInfo != null) {
                    userName = staffExtraInfo.userName;
                }
            } catch (JsonSyntaxException e) {
                SLog.d("Teams-Log", TAG, e.getMessage());
            } catch (NullPointerException e) {
                SLog.d("Teams-Log", TAG, e.getMessage());
            }
        }
        return userName;
    }

    public String getAccount() {
        return TeamsShareDataManager.getInstance().getString("account", "",
                ShareData.RCE_SP);
    }


    /**
     * 获取缓存的版本号
     */
    public int getVersionCode() {
        // Returns -1 when no version code has been cached.
        return TeamsShareDataManager.getInstance().getInt("versionCode",
                -1, ShareData.RCE_SP);
    }


    /**
     * 设置是否使用移动端
     */
    public void setMobileAccess(boolean enableMobileAccess) {
        // Same key that cacheLoginInfo writes from its useMobile argument.
        TeamsShareDataManager.getInstance().put("mobileAccess", enableMobileAccess,
                ShareData.RCE_SP);
    }


    public boolean getMeetingCameraEnable() {
        // Camera and mic both default to true until a setter stores false.
        return TeamsShareDataManager.getInstance().getBoolean("cameraEnable", true,
                ShareData.RCE_SP);
    }


    public void setMeetingCameraEnable(boolean enable) {
        TeamsShareDataManager.getInstance().put("cameraEnable", enable,
                ShareData.RCE_SP);
    }

    public boolean getMeetingMicEnable() {
        return TeamsShareDataManager.getInstance().getBoolean("micEnable", true,
                ShareData.RCE_SP);
    }


    public void setMeetingMicEnable(boolean enable) {
        TeamsShareDataManager.getInstance().put("micEnable", enable,
                ShareData.RCE_SP);
    }

    /**
     * Wipes the whole RCE_SP section, including the user id, token, appkey and login list. It then
     * passes three key names to CacheManager.quitLogin. The userId field keeps its value.
     */
    public void clearAllCache() {
        TeamsShareDataManager.getInstance().clearAll(ShareData.RCE_SP);
        List<String> arrayList = new ArrayList<>();
        arrayList.add("isNeed");
        arrayList.add("oaid");
        arrayList.add("userMobile");
        CacheManager.getInstance().quitLogin(arrayList);
        SLog.d("Teams-Log", TAG, "缓存清除成功");
    }

    public void clearAllCookie() {
        // The log line is written even when no HTTP helper is available and nothing is cleared.
        SLog.d("Teams-Log", TAG, "cookie清除成功");
        if (taskDispatcher != null && taskDispatcher.getHttpClientHelper() != null) {
            taskDispatcher.getHttpClientHelper().clearAllCookie();
        }
    }

    public void clearAllRequest() {
        SLog.d("Teams-Log", TAG, "中断所有请求");
        if (taskDispatcher != null && taskDispatcher.getHttpClientHelper() != null) {
            taskDispatcher.getHttpClientHelper().cancelAllRequest();
        }
    }

    /**
     * Runs the write in a transaction. setTransactionSuccessful is reached only if the insert does
     * not throw, so on an exception endTransaction rolls back, and the finally block closes the
     * statement first.
     */
    public void saveToSearchHistoryDb(String searchKey) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        SQLiteStatement sqLiteStatement = null;
        try {
            sqLiteStatement = db.compileStatement(
                    "INSERT OR REPLACE INTO t_search_record (key_word, create_time) values(?, ?)");
            sqLiteStatement.bindString(1, searchKey);
            sqLiteStatement.bindLong(2, System.currentTimeMillis());
            sqLiteStatement.executeInsert();
            db.setTransactionSuccessful();
        } finally {
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }
            db.endTransaction();
        }

    }

    public void getSearchHistory(int numOfHistory, SimpleResultCallback<List<String>> callback) {
        // The query runs on the dispatcher's work handler, and onSuccess is called on that thread,
        // not the UI thread. A null callback skips the read.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    final List<String> list = getSearchHistoryFromDb(numOfHistory);
                    callback.onSuccess(list);
                }
            }
        });
    }

    private List<String> getSearchHistoryFromDb(int numOfHistory) {
        List<String> keyList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return keyList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return keyList;
        Cursor searchRecordCursor = null;
        // Returns distinct key words, newest first, limited to numOfHistory rows. For example, 5
        // returns at most five words.
        String queryRecord = "select distinct key_word from t_search_record order by create_time desc limit "
                + numOfHistory;
        try {
            searchRecordCursor = db.rawQuery(queryRecord, null);
            if (searchRecordCursor != null) {
                while (searchRecordCursor.moveToNext()) {
                    String keyWord = searchRecordCursor.getString(0);
                    keyList.add(keyWord);
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getSearchHistoryRecordList", e);
        } finally {
            if (searchRecordCursor != null && !searchRecordCursor.isClosed()) {
                try {
                    searchRecordCursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getSearchHistoryRecordList", e);
                }
            }
        }
        return keyList;
    }

    public void cacheRefreshTime() {
        TeamsShareDataManager.getInstance().put("refresh_time", System.currentTimeMillis(), ShareData.RCE_SP);
    }


    /**
     * Boxes the stored long; the value is 0 when cacheRefreshTime has never run.
     */
    public Long getRefreshTime() {
        return TeamsShareDataManager.getInstance().getLong("refresh_time", 0, ShareData.RCE_SP);
    }


    /**
     * 判断全量数据是否已保存
     */
    public boolean isSyncDataEffective() {
        // A STAFF version of -1 means the full sync has not been saved. The version is queried
        // twice, once for the log and once for the result.
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SLog.d("Teams-Log", "CacheValid", "全量数据是否成功保存至数据库:" +
                    (VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                            VersionHelper.ServiceType.STAFF) != -1L));
            return VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                    VersionHelper.ServiceType.STAFF) != -1L;
        }
        return false;
    }

    /**
     * 保存已登陆的用户userid
     */
    public void saveLoginRecord(){
        // Reads the JSON list, adds the userId field if it is missing, and writes the list back.
        // For example, ["a"] with user "b" becomes ["a","b"], and a repeat call leaves it
        // unchanged. A parse failure starts from an empty list, so the stored list becomes only
        // the current user.
        List<String> userIdArrayList = new ArrayList<>();
        String loginInfo = TeamsShareDataManager.getInstance().getString(
                "loginlist", "", ShareData.RCE_SP);
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(loginInfo)) {
            try {
                List<String> cachedList = gson.fromJson(loginInfo, new TypeToken<List<String>>() {
                }.getType());
                if (cachedList != null) {
                    userIdArrayList.addAll(cachedList);
                }
            } catch (Exception e) {
                SLog.d("Teams-Log", TAG, "Failed to parse loginlist JSON, resetting:" + e.getMessage());
                // 如果JSON解析失败，清空缓存状态，假设用户是首次登录
            }
        }
        if (!userIdArrayList.contains(userId)) {
            userIdArrayList.add(userId);
        }
        String updatedLoginList = gson.toJson(userIdArrayList);
        TeamsShareDataManager.getInstance().put("loginlist", updatedLoginList,
                ShareData.RCE_SP);
    }

    /**
     * 判断是否已经登陆
     */
    public boolean isLoginRecord(){
        // Returns true only when the userId field appears in the stored list. An empty or missing
        // list returns false.
        List<String> userIdArrayList = new ArrayList<>();
        String loginInfo = TeamsShareDataManager.getInstance().getString(
                "loginlist", "", ShareData.RCE_SP);
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(loginInfo)) {
            userIdArrayList = gson.fromJson(loginInfo, new TypeToken<List<String>>() {
            }.getType());
        }
        for (String userid:userIdArrayList ) {
            if (userid.equals(userId)){
                return true;
            }
        }
        return false;
    }

    /**
     * 清理当前登录用户的记录
     */
    public void cleanCurrentLoginRecord(){
        // Removes every entry equal to the userId field; TextUtils.equals also matches a null id.
        // A parse failure leads to an empty list, which is written back as "[]".
        List<String> userIdArrayList = new ArrayList<>();
        String loginInfo = TeamsShareDataManager.getInstance().getString(
                "loginlist", "", ShareData.RCE_SP);
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(loginInfo)) {
            try {
                List<String> cachedList = gson.fromJson(loginInfo, new TypeToken<List<String>>() {
                }.getType());
                if (cachedList != null) {
                    userIdArrayList.addAll(cachedList);
                }
            } catch (Exception e) {
                SLog.d("Teams-Log", TAG, "Failed to parse loginlist during clean, resetting:" + e.getMessage());
            }
        }
        // Removing through the iterator avoids a ConcurrentModificationException while looping.
        Iterator<String> iterator = userIdArrayList.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next(), userId)) {
                iterator.remove();
            }
        }
        String updatedLoginList = gson.toJson(userIdArrayList);
        TeamsShareDataManager.getInstance().put("loginlist", updatedLoginList,
                ShareData.RCE_SP);
    }


}
