/*
 * Caches app permission and config strings and one-time guide flags in two layers:
 * TeamsShareDataManager, which is read first, and a private SharedPreferences file, which is the
 * fallback. Most cache methods write the same value to both layers. Getters first ask
 * TeamsShareDataManager whether the key exists; on a miss they read SharedPreferences and copy the
 * result, even a default, back into TeamsShareDataManager, so later reads never reach
 * SharedPreferences for that key. A few flags live only in TeamsShareDataManager and have no
 * fallback. One lazily built instance binds its SharedPreferences when it is first requested.
 */
package cn.rongcloud.common.cache;

import android.content.Context;
import android.content.SharedPreferences;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.cache.TeamsShareDataManager;

public class TeamsCacheUtil {
    /**
     * Name of the SharedPreferences file. Renaming it leaves data already stored under the old
     * name unreachable by the fallback reads.
     */
    private static final String TEAMS_CACHE = "TEAMS_CACHE";

    /**
     * Each key string is used unchanged in both layers, so changing a value orphans whatever is
     * already stored under the old name in both.
     */
    public static final String KEY_APP_PAY_PERMISSION_MENUS = "appPayPermissionMenus";
    public static final String KEY_APP_PERMISSION_MENUS = "appPermissionMenus";
    public static final String KEY_INVITE_MESSAGE_UID = "invite_message_uid";
    public static final String KEY_CONTACT_PERMISSION_CONFIG = "contactPermissionConfig";
    public static final String KEY_APP_COMMON_EXTEND_CONFIG = "commonAppExtendData";
    public static final String KEY_APP_CLIENT_GUIDE_WALLET_IS_SHOW = "client_guide_wallet_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_AI_MINUTES_IS_SHOW = "client_guide_ai_minutes_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_CALENDAR_PERMISSION_IS_REJECTED = "mobile_calendar_permission_is_reject";
    public static final String KEY_FORBID_BOOK_MEETING = "forbidReadBookMeeting";
    public static final String KEY_APP_CLIENT_GUIDE_RED_PACKET_IS_SHOW = "client_guide_red_packet_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_DRAWER_IS_SHOW = "client_guide_drawer_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_TASK_IS_SHOW = "client_guide_task_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_CLOUDDOC_CREATE_IS_SHOW = "client_guide_clouddoc_create_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_CLOUDDOC_SEND_IS_SHOW = "client_guide_clouddoc_send_is_show";
    public static final String KEY_APP_CLIENT_GUIDE_MORE_IS_SHOW = "client_guide_more_is_show";
    public static final String KEY_APP_CLIENT_OPTION_RTC_IS_SHOW = "client_guide_option_rtc_is_show";
    public static final String KEY_APP_CONFIG = "teams_app_config";
    public static final String KEY_RECIEVE_MESSAGE_OBJECT_NAME = "recieveMessgeObjectName";
    // 是否忽略启动 ssl 更新提醒
    public static final String KEY_SSL_UPDATE_NOT_LAUNCH = "sslUpdateNotLaunch";

    /**
     * Set by init. Most methods skip the SharedPreferences step when it is null; clearAuthConfig
     * and clearGuideCache do not check it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Runs on the first getInstance call, so BaseApplication.application must already be set by
     * then; a null context here throws a NullPointerException.
     */
    private TeamsCacheUtil() {
        init(BaseApplication.application);
    }

    /**
     * getInstance
     *
     * @return TeamsCacheUtil
     */
    public static TeamsCacheUtil getInstance() {
        // Reading the holder's field triggers its class initialization, which the JVM performs
        // once and thread-safely, giving lazy creation without explicit locking.
        return CacheUtilHelper.INSTANCE;
    }

    /**
     * init
     *
     * @param context context
     */
    public void init(Context context) {
        // Public, so it can be called again later; that replaces the preferences object used by
        // every method that follows.
        this.sharedPreferences = context.getSharedPreferences(TEAMS_CACHE, Context.MODE_PRIVATE);
    }

    private static class CacheUtilHelper {
        private static final TeamsCacheUtil INSTANCE = new TeamsCacheUtil();
    }

    /**
     * 缓存app权限config
     *
     * @param data
     */
    public void cacheAppPermissionMenu(String data) {
        // The timestamp is read once so both layers record the same value, for example 1700 in
        // TeamsShareDataManager and in SharedPreferences alike.
        long time = System.currentTimeMillis();
        TeamsShareDataManager.getInstance().put(KEY_APP_PERMISSION_MENUS, data, 3);
        // The update time is kept under the menu key with "_updateTime" appended, that is
        // "appPermissionMenus_updateTime", and getAppPermissionMenuUpdateTime reads it back.
        TeamsShareDataManager.getInstance().put(KEY_APP_PERMISSION_MENUS + "_updateTime", time, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_APP_PERMISSION_MENUS, data);
            editor.putLong(KEY_APP_PERMISSION_MENUS + "_updateTime", time);
            // apply updates the in-memory preferences at once and writes them to disk
            // asynchronously, so a read right after returns the new value.
            editor.apply();
        }
    }

    private static boolean isContainKeyForMMKV(String key) {
        // Every TeamsShareDataManager call in this class passes 3 as its last argument; the
        // getters below use this check to decide whether to fall back.
        return TeamsShareDataManager.getInstance().hasKey(key, 3);
    }

    /**
     * 获取app权限config
     *
     * @return
     */
    public String getAppPermissionMenu() {
        // The check is for the key's presence, not for a non-empty value: a stored "" is returned
        // as is, with no fallback to SharedPreferences.
        if (isContainKeyForMMKV(KEY_APP_PERMISSION_MENUS)) {
            return TeamsShareDataManager.getInstance().getString(KEY_APP_PERMISSION_MENUS, "", 3);
        }
        if (sharedPreferences != null) {
            String data = sharedPreferences.getString(KEY_APP_PERMISSION_MENUS, "");
            // Writes the value back even when it is the "" default, so the key now exists and
            // every later call returns from the first branch.
            TeamsShareDataManager.getInstance().put(KEY_APP_PERMISSION_MENUS, data, 3);
            return data;
        }
        return "";
    }

    /**
     * 获取app支付权限config
     *
     * @return
     */
    public String getAppPayPermissionMenu() {
        if (isContainKeyForMMKV(KEY_APP_PAY_PERMISSION_MENUS)) {
            return TeamsShareDataManager.getInstance().getString(KEY_APP_PAY_PERMISSION_MENUS, "", 3);
        }
        if (sharedPreferences != null) {
            String data = sharedPreferences.getString(KEY_APP_PAY_PERMISSION_MENUS, "");
            TeamsShareDataManager.getInstance().put(KEY_APP_PAY_PERMISSION_MENUS, data, 3);
            return data;
        }
        return "";
    }

    /**
     * 缓存app支付权限config
     *
     * @param data
     */
    public void cacheAppPayPermissionMenu(String data) {

        // Unlike cacheAppPermissionMenu, this stores no update time for the pay menus.
        TeamsShareDataManager.getInstance().put(KEY_APP_PAY_PERMISSION_MENUS, data, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_APP_PAY_PERMISSION_MENUS, data);
            editor.apply();
        }
    }

    /**
     * 获取权限config
     *
     * @return
     */
    public String getContactPermissionConfig() {
        if (isContainKeyForMMKV(KEY_CONTACT_PERMISSION_CONFIG)) {
            return TeamsShareDataManager.getInstance().getString(KEY_CONTACT_PERMISSION_CONFIG, "", 3);
        }
        if (sharedPreferences != null) {
            String data = sharedPreferences.getString(KEY_CONTACT_PERMISSION_CONFIG, "");
            TeamsShareDataManager.getInstance().put(KEY_CONTACT_PERMISSION_CONFIG, data, 3);
            return data;
        }
        return "";
    }

    /**
     * 获取app扩展config
     *
     * @return
     */
    public String getCommonAppExtendData() {
        if (isContainKeyForMMKV(KEY_APP_COMMON_EXTEND_CONFIG)) {
            return TeamsShareDataManager.getInstance().getString(KEY_APP_COMMON_EXTEND_CONFIG, "", 3);
        }
        if (sharedPreferences != null) {
            String data = sharedPreferences.getString(KEY_APP_COMMON_EXTEND_CONFIG, "");
            TeamsShareDataManager.getInstance().put(KEY_APP_COMMON_EXTEND_CONFIG, data, 3);
            return data;
        }
        return "";
    }

    /**
     * 获取app权限缓存时间
     *
     * @return
     */
    public long getAppPermissionMenuUpdateTime() {
        // Computed up front because it serves as the default for both reads and as the result when
        // there is no SharedPreferences.
        long time = System.currentTimeMillis();
        if (isContainKeyForMMKV(KEY_APP_PERMISSION_MENUS + "_updateTime")) {
            return TeamsShareDataManager.getInstance().getLong(KEY_APP_PERMISSION_MENUS + "_updateTime", time, 3);
        }
        if (sharedPreferences != null) {
            // If no time was ever stored, this returns now and then persists it in
            // TeamsShareDataManager. Example: a first read at T with no stored key returns T; a
            // read at T+5000 then hits the first branch and returns T again.
            long updateTime = sharedPreferences.getLong(KEY_APP_PERMISSION_MENUS + "_updateTime", time);
            TeamsShareDataManager.getInstance().put(KEY_APP_PERMISSION_MENUS + "_updateTime", updateTime, 3);
            return updateTime;
        } else {
            // This value is not stored, so each call in this case returns a fresh current time.
            return time;
        }
    }

    /**
     * 缓存搜索和通讯录权限config
     */
    public void cacheSearchAndContactPermissionConfig(String data) {
        // Stored under the contact permission key, so getContactPermissionConfig reads back what
        // this method writes.
        TeamsShareDataManager.getInstance().put(KEY_CONTACT_PERMISSION_CONFIG, data, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CONTACT_PERMISSION_CONFIG, data);
            editor.apply();
        }
    }

    /**
     * Pairs with getCommonAppExtendData, which uses the same key and the same two-layer fallback.
     */
    public void cacheCommonAppExtendConfig(String data) {
        TeamsShareDataManager.getInstance().put(KEY_APP_COMMON_EXTEND_CONFIG, data, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_APP_COMMON_EXTEND_CONFIG, data);
            editor.apply();
        }
    }

    /**
     * Pairs with getInviteMessageUid; the uid is stored as given, and a null uid is passed
     * unchanged to both layers.
     */
    public void cacheInviteMessageUid(String uid) {
        TeamsShareDataManager.getInstance().put(KEY_INVITE_MESSAGE_UID, uid, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_INVITE_MESSAGE_UID, uid);
            editor.apply();
        }
    }

    public String getInviteMessageUid() {
        if (isContainKeyForMMKV(KEY_INVITE_MESSAGE_UID)) {
            return TeamsShareDataManager.getInstance().getString(KEY_INVITE_MESSAGE_UID, "", 3);
        }
        if (sharedPreferences != null) {
            String uid = sharedPreferences.getString(KEY_INVITE_MESSAGE_UID, "");
            TeamsShareDataManager.getInstance().put(KEY_INVITE_MESSAGE_UID, uid, 3);
            return uid;
        }
        return "";
    }

    public boolean getAppWalletGuide() {
        if (isContainKeyForMMKV(KEY_APP_CLIENT_GUIDE_WALLET_IS_SHOW)) {
            // The default is false here and in the fallback read, so a flag that was never cached
            // reads as false.
            return TeamsShareDataManager.getInstance().getBoolean(KEY_APP_CLIENT_GUIDE_WALLET_IS_SHOW, false, 3);
        }
        if (sharedPreferences != null) {
            boolean guide = sharedPreferences.getBoolean(KEY_APP_CLIENT_GUIDE_WALLET_IS_SHOW, false);
            TeamsShareDataManager.getInstance().put(KEY_APP_CLIENT_GUIDE_WALLET_IS_SHOW, guide, 3);
            return guide;
        }
        return false;
    }

    public void cacheAppWalletGuide(boolean guide) {
        TeamsShareDataManager.getInstance().put(KEY_APP_CLIENT_GUIDE_WALLET_IS_SHOW, guide, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_APP_CLIENT_GUIDE_WALLET_IS_SHOW, guide);
            editor.apply();
        }
    }

    public void cacheAiMinutesGuide(boolean guide){
        // Written only to TeamsShareDataManager. getAiMinutesGuide has no SharedPreferences
        // fallback, so if the key is absent there it reads false.
        TeamsShareDataManager.getInstance().put(KEY_APP_CLIENT_GUIDE_AI_MINUTES_IS_SHOW,guide, 3);
    }

     public  boolean getAiMinutesGuide(){
        return TeamsShareDataManager.getInstance().getBoolean(KEY_APP_CLIENT_GUIDE_AI_MINUTES_IS_SHOW, false, 3);
     }

    public void cacheCalendarPermissionRejected(boolean reject){
        // Like the AI minutes flag, this lives only in TeamsShareDataManager, and an absent key
        // reads as false.
        TeamsShareDataManager.getInstance().put(KEY_APP_CLIENT_GUIDE_CALENDAR_PERMISSION_IS_REJECTED,reject, 3);
    }
    public  boolean isCalendarPermissionRejected(){
        return TeamsShareDataManager.getInstance().getBoolean(KEY_APP_CLIENT_GUIDE_CALENDAR_PERMISSION_IS_REJECTED, false, 3);
    }

    public boolean getAppRedPacketSendGuide() {
        // Same lookup order and false default as getAppWalletGuide, for the red packet key.
        if (isContainKeyForMMKV(KEY_APP_CLIENT_GUIDE_RED_PACKET_IS_SHOW)) {
            return TeamsShareDataManager.getInstance().getBoolean(KEY_APP_CLIENT_GUIDE_RED_PACKET_IS_SHOW, false, 3);
        }
        if (sharedPreferences != null) {
            boolean guide = sharedPreferences.getBoolean(KEY_APP_CLIENT_GUIDE_RED_PACKET_IS_SHOW, false);
            TeamsShareDataManager.getInstance().put(KEY_APP_CLIENT_GUIDE_RED_PACKET_IS_SHOW, guide, 3);
            return guide;
        }
        return false;
    }

    public void cacheAppRedPacketSendGuide(boolean guide) {
        TeamsShareDataManager.getInstance().put(KEY_APP_CLIENT_GUIDE_RED_PACKET_IS_SHOW, guide, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_APP_CLIENT_GUIDE_RED_PACKET_IS_SHOW, guide);
            editor.apply();
        }
    }

    /**
     * 缓存禁止查看预约会议
     *
     * @param forbid
     */
    public void cacheTeamsForbidReadBookMeetings(boolean forbid) {
        // Kept only in TeamsShareDataManager; getTeamsForbidReadBookMeetings returns false when
        // the key is absent.
        TeamsShareDataManager.getInstance().put(KEY_FORBID_BOOK_MEETING, forbid, 3);
    }

    /**
     * 获取禁止查看预约会议
     *
     * @return
     */
    public boolean getTeamsForbidReadBookMeetings() {
        return TeamsShareDataManager.getInstance().getBoolean(KEY_FORBID_BOOK_MEETING, false, 3);
    }

    /**
     * 缓存teamsconfig
     */
    public void cacheTeamsConfig(String config) {
        // Pairs with getTeamsAppConfig; clearAuthConfig later overwrites this key with "" in both
        // layers.
        TeamsShareDataManager.getInstance().put(KEY_APP_CONFIG, config, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_APP_CONFIG, config);
            editor.apply();
        }
    }

    public String getTeamsAppConfig() {
        if (isContainKeyForMMKV(KEY_APP_CONFIG)) {
            return TeamsShareDataManager.getInstance().getString(KEY_APP_CONFIG, "", 3);
        }
        if (sharedPreferences != null) {
            String config = sharedPreferences.getString(KEY_APP_CONFIG, "");
            TeamsShareDataManager.getInstance().put(KEY_APP_CONFIG, config, 3);
            return config;
        }
        return "";
    }

    public void cacheReceiveMessageObjectName(String messageName, String extra) {
        // The stored value joins both arguments with an underscore: "A" and "b" become "A_b", and
        // a null extra gives "A_null" by Java string concatenation. getReceiveMessageObjectName
        // returns the joined string without splitting it.
        TeamsShareDataManager.getInstance().put(KEY_RECIEVE_MESSAGE_OBJECT_NAME, messageName + "_" + extra, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_RECIEVE_MESSAGE_OBJECT_NAME, messageName + "_" + extra);
            editor.apply();
        }
    }

    public String getReceiveMessageObjectName() {
        if (isContainKeyForMMKV(KEY_RECIEVE_MESSAGE_OBJECT_NAME)) {
            return TeamsShareDataManager.getInstance().getString(KEY_RECIEVE_MESSAGE_OBJECT_NAME, "", 3);
        }
        if (sharedPreferences != null) {
            // This key is read back as a single string, so callers that need messageName or extra
            // must split on the underscore themselves.
            String messageName = sharedPreferences.getString(KEY_RECIEVE_MESSAGE_OBJECT_NAME, "");
            TeamsShareDataManager.getInstance().put(KEY_RECIEVE_MESSAGE_OBJECT_NAME, messageName, 3);
            return messageName;
        }
        return "";
    }

    /**
     * 缓存 ssl 提示与冷启动不提示
     * @param notLaunch
     */
    public void cacheSslAboutColdLaunch(boolean notLaunch) {
        // Stored only in TeamsShareDataManager; getSslAboutColdLaunch reads false until this has
        // been called with true.
        TeamsShareDataManager.getInstance().put(KEY_SSL_UPDATE_NOT_LAUNCH, notLaunch, 3);
    }

    /**
     * 获取 ssl 提示与冷启动不提示
     *
     * @return
     */
    public boolean getSslAboutColdLaunch() {
        return TeamsShareDataManager.getInstance().getBoolean(KEY_SSL_UPDATE_NOT_LAUNCH, false, 3);
    }

    /**
     * 清空用户权限、通讯录权限配置
     */
    public void clearAuthConfig() {
        // The keys are overwritten with empty values rather than removed, so hasKey stays true and
        // the getters return "" from TeamsShareDataManager without falling back.
        TeamsShareDataManager.getInstance().put(KEY_APP_PERMISSION_MENUS, "", 3);
        // The update time becomes 0 in both layers, replacing the timestamp that
        // cacheAppPermissionMenu wrote.
        TeamsShareDataManager.getInstance().put(KEY_APP_PERMISSION_MENUS + "_updateTime", 0, 3);
        TeamsShareDataManager.getInstance().put(KEY_APP_CONFIG, "", 3);
        TeamsShareDataManager.getInstance().put(KEY_CONTACT_PERMISSION_CONFIG, "", 3);

        // Uses sharedPreferences without the null check the cache methods make, so the field must
        // have been set by init before this is called.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_APP_PERMISSION_MENUS, "");
        editor.putLong(KEY_APP_PERMISSION_MENUS + "_updateTime", 0);
        editor.putString(KEY_APP_CONFIG, "");
        editor.putString(KEY_CONTACT_PERMISSION_CONFIG, "");
        editor.apply();

    }

    public void clearGuideCache() {
        // Only the wallet and red packet flags are reset, in both layers; the AI minutes, calendar
        // and other guide keys keep their values.
        TeamsShareDataManager.getInstance().put(KEY_APP_CLIENT_GUIDE_WALLET_IS_SHOW, false, 3);
        TeamsShareDataManager.getInstance().put(KEY_APP_CLIENT_GUIDE_RED_PACKET_IS_SHOW, false, 3);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_APP_CLIENT_GUIDE_WALLET_IS_SHOW, false);
        editor.putBoolean(KEY_APP_CLIENT_GUIDE_RED_PACKET_IS_SHOW, false);
        editor.apply();
    }

}
