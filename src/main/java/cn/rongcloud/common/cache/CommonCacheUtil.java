/*
 * Keeps app-wide settings, login state, permission keys and a JSON list of specially followed
 * users in one lazily created singleton. Each persisted value is written to two places: the
 * TeamsShareDataManager store and a private SharedPreferences file. Getters read the shared store
 * first. When that store lacks the key, the getter reads SharedPreferences, copies the value into
 * the shared store and returns it, so later reads come from the shared store alone.
 * Special-attention helpers parse the cached JSON, search or change the list, and write it back
 * through the same two-store path, while permissions, the current chat target and the task flag
 * live only in memory.
 */
package cn.rongcloud.common.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.bean.SpecialAttentionListInfo;
import cn.rongcloud.common.bean.SpecialAttentionPersonInfo;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.UseTimeReportEsInfo;
import cn.rongcloud.utils.GsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonCacheUtil {
    private static final String TAG = "CommonCacheUtil";
    private static final String TEAMS_COMMON_CACHE = "TEAMS_COMMON_CACHE";

    public static final String APP_VERSION_IS_LATEST = "app_version_is_latest";
    public static final String COMMON_KEY_APP_CONFIG = "common_teams_app_config";
    public static final String COMMON_KEY_LOGIN_STATE = "loginState";

    public static final String COMMON_KEY_SPECIAL_ATTENTION_LIST = "special_attention_list";

    public static final String CONVERSATION_LIST = "conversation_list";
    public static final String COMMON_KEY_MARKDOWN_LONG_CLICK = "markdown_long_click";

    /**
     * Set by init from the constructor; methods that write without a null check depend on it
     * already being set.
     */
    private SharedPreferences sharedPreferences;
    private String mCurTargetId;


    /**
     * Only key presence matters to hasPermission and hasAiWorkPermission; the stored values are
     * never read in this class.
     */
    public Map<String, Object> teamsCommonPermissionMap = new HashMap<>();

    // 支持的功能走权限key 方式
    //私聊 文件传输权限key
    public static final String PERMISSION_CHAT_FILE_TRANSFER = "chat:fileTransfer";

    //私聊 富服务权限key
    public static final String PERMISSION_RICH_SERVICE = "service:q";
    //私聊 RTC能力权限key
    public static final String PERMISSION_CHAT_RTC = "chat:rtc";
    //私聊 OKR权限 key
    public static final String PERMISSION_CHAT_PROFILE_OKR = "chat:profile:okr";
    //私聊 首页RC+GPT权限 key
    public static final String PERMISSION_HOME_GPT = "gpt";
    // 首页RC+AI work权限 key
    public static final String PERMISSION_HOME_IMAI = "imai";
    //私聊 聊天关注权限 key
    public static final String PERMISSION_CHAT_FOLLOW = "chat:follow";
    //私聊 聊天更多权限 key
    public static final String PERMISSION_CHAT_ADD = "chat:more";
    //私聊 聊天消息语音转文字key
    public static final String PERMISSION_CHAT_VOICE_SPEECH_TO_TEXT = "chat:asr";

    //私聊 聊天他人主页权限 key
    public static final String PERMISSION_CHAT_PROFILE_HOME_PAGE = "chat:profile:homepage";
    //私聊 聊天他人聊天key
    public static final String PERMISSION_CHAT_PROFILE_CHAT = "chat:profile:chat";
    //私聊 应用入口key
    public static final String PERMISSION_CHAT_APPENTRY = "chat:appentry";
    //私聊 首页搜索权限 key
    public static final String PERMISSION_HOME_FTS = "g:search:fts";

    // 我的个人主页权限
    public static final String PERMISSION_MY_HOMEPAGE = "m:homepage";

    // 二维码权限
    public static final String PERMISSION_QR_CODE = "m:qrcode";
    // Android 是否有水印
    public static final String PERMISSION_ANDROID_WATER_MARK = "g:watermark:android";
    // 综合搜索
    public static final String PERMISSION_COMPREHENSIVE_SEARCH = "s:comprehensive";

    public static final String CURRENT_CHATTING_TARGET = "current_chatting_target";
    public List<UseTimeReportEsInfo> esListHour;
    public Map<String, List<UseTimeReportEsInfo>> esMapHour = new HashMap<>();
    public static final String COMMON_KEY_BY_DAY = "byDay";
    public static final String COMMON_KEY_BY_HOUR = "byHour";
    // 上报成功后记录上报的时间，按小时
    public static final String COMMON_KEY_UPLOADED_HOUR = "uploaded_hour";
    // 上报成功后记录上报的时间
    private static final String COMMON_KEY_UPLOADED_SUCCESS_DAY = "uploaded_success_day";
    // 上报成功后记录上报的时间，按天
    public static final String COMMON_KEY_UPLOADED_DAY = "uploaded_day";
    public static final String COMMON_KEY_WHEN_DAY_UPLOADED_BY_DAY = "when_day_uploaded_byDay";
    public static final String COMMON_KEY_WHEN_DAY_UPLOADED_BY_HOUR = "when_day_uploaded_byHour";

    /**
     * In-memory only, never persisted, so a new process starts with false until setTaskScheduled
     * is called.
     */
    private boolean isTaskScheduled;
    public Map<String, String> pendantMap = new HashMap<>();

    /**
     * Private so that only the holder class builds the instance; the preferences file is opened
     * from the application context at that moment.
     */
    private CommonCacheUtil() {
        init(BaseApplication.application);
    }

    /**
     * The JVM initializes this holder on the first getInstance call, so the instance is created
     * lazily and class initialization prevents a second one from being built.
     */
    private static class CacheUtilHelper {
        private static final CommonCacheUtil INSTANCE = new CommonCacheUtil();
    }

    public static CommonCacheUtil getInstance() {
        return CacheUtilHelper.INSTANCE;
    }

    /**
     * Calling this again replaces the preferences handle, but the file name stays
     * TEAMS_COMMON_CACHE and the mode stays private.
     */
    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(TEAMS_COMMON_CACHE, Context.MODE_PRIVATE);
    }

    /**
     * Each miss is logged; for example, asking for "chat:rtc" when the map lacks that key logs the
     * name and returns false.
     */
    public boolean hasPermission(String permissionName) {
        boolean hasPermission = teamsCommonPermissionMap.containsKey(permissionName);
        if (!hasPermission) {
            SLog.d("Teams-Log", "hasPermission", "no contains permissionName :" + permissionName, true);
        }
        return hasPermission;
    }

    /**
     * True when either the gpt key or the imai key is present, so holding one of them is enough.
     */
    public boolean hasAiWorkPermission() {
        return teamsCommonPermissionMap.containsKey(PERMISSION_HOME_GPT) || teamsCommonPermissionMap.containsKey(PERMISSION_HOME_IMAI);
    }

    /**
     * Stores whether the local version is not above the server's: native 120 with server 120
     * stores true, and native 121 with server 120 stores false. The shared store is written even
     * when sharedPreferences is null.
     */
    public void cacheLatestAppVersionCompareResult(int nativeVersion, int serverVersion) {
        TeamsShareDataManager.getInstance().put(APP_VERSION_IS_LATEST, nativeVersion <= serverVersion, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean(APP_VERSION_IS_LATEST, nativeVersion <= serverVersion);
            edit.apply();
        }
    }

    /**
     * Defaults to true when neither store has a value; a value found only in SharedPreferences is
     * copied into the shared store before it is returned.
     */
    public boolean isLatestAppVersion() {
        if (isContainKeyForMMKV(APP_VERSION_IS_LATEST)) {
            return TeamsShareDataManager.getInstance().getBoolean(APP_VERSION_IS_LATEST, true, 3);
        }
        if (sharedPreferences != null) {
            boolean softVersionIsLatest = sharedPreferences.getBoolean(APP_VERSION_IS_LATEST, true);
            TeamsShareDataManager.getInstance().put(APP_VERSION_IS_LATEST, softVersionIsLatest, 3);
            return softVersionIsLatest;
        }
        return true;
    }

    /**
     * Every shared-store call in this class passes the same third argument, 3, so this check looks
     * where the reads and writes go.
     */
    private boolean isContainKeyForMMKV(String key) {
        return TeamsShareDataManager.getInstance().hasKey(key, 3);
    }

    /**
     * Stores the raw JSON text as given, without parsing it.
     */
    public void cacheTeamsConfig(String jsonStr) {
        TeamsShareDataManager.getInstance().put(COMMON_KEY_APP_CONFIG, jsonStr, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(COMMON_KEY_APP_CONFIG, jsonStr);
            edit.apply();
        }
    }

    /**
     * Held only in memory and not written to either store, so it is lost when the process ends.
     */
    public void cacheCurrentTarget(String id) {
        mCurTargetId = id;
    }

    /**
     * Returns an empty string both before any cacheCurrentTarget call and after null was cached.
     */
    public String getCurrentChattingTarget() {
        if (mCurTargetId != null) {
            return mCurTargetId;
        }
        return "";
    }

    /**
     * Returns an empty string when no config was ever cached, and follows the same read-through
     * order as isLatestAppVersion.
     */
    public String getTeamsAppConfig() {
        if (isContainKeyForMMKV(COMMON_KEY_APP_CONFIG)) {
            return TeamsShareDataManager.getInstance().getString(COMMON_KEY_APP_CONFIG, "", 3);
        }
        if (sharedPreferences != null) {
            String teamsConfig = sharedPreferences.getString(COMMON_KEY_APP_CONFIG, "");
            TeamsShareDataManager.getInstance().put(COMMON_KEY_APP_CONFIG, teamsConfig, 3);
            return teamsConfig;
        }
        return "";
    }

    /**
     * Unlike cacheTeamsConfig, this uses sharedPreferences directly, so it relies on init having
     * run in the constructor.
     */
    public void cacheLoginState(boolean loginState) {
        TeamsShareDataManager.getInstance().put(COMMON_KEY_LOGIN_STATE, loginState, 3);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(COMMON_KEY_LOGIN_STATE, loginState);
        edit.apply();
    }

    /**
     * Defaults to false when neither store holds the key; a SharedPreferences value is copied into
     * the shared store on first read.
     */
    public boolean isLoginSuccess() {
        if (isContainKeyForMMKV(COMMON_KEY_LOGIN_STATE)) {
            return TeamsShareDataManager.getInstance().getBoolean(COMMON_KEY_LOGIN_STATE, false, 3);
        }
        if (sharedPreferences != null) {
            boolean login = sharedPreferences.getBoolean(COMMON_KEY_LOGIN_STATE, false);
            TeamsShareDataManager.getInstance().put(COMMON_KEY_LOGIN_STATE, login, 3);
            return login;
        }
        return false;
    }


    /**
     * Replaces the whole stored list, so callers must pass the complete serialized list, as the
     * add and cancel helpers do.
     */
    public void cacheSpecialAttentionList(String json) {
        TeamsShareDataManager.getInstance().put(COMMON_KEY_SPECIAL_ATTENTION_LIST, json, 3);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(COMMON_KEY_SPECIAL_ATTENTION_LIST, json);
        edit.apply();
    }

    /**
     * An empty string means either no list was ever cached or the list was cleared, and the
     * helpers below treat that as nobody followed.
     */
    public String getSpecialAttentionList() {
        if (isContainKeyForMMKV(COMMON_KEY_SPECIAL_ATTENTION_LIST)) {
            return TeamsShareDataManager.getInstance().getString(COMMON_KEY_SPECIAL_ATTENTION_LIST, "", 3);
        }
        if (sharedPreferences != null) {
            String specialList = sharedPreferences.getString(COMMON_KEY_SPECIAL_ATTENTION_LIST, "");
            TeamsShareDataManager.getInstance().put(COMMON_KEY_SPECIAL_ATTENTION_LIST, specialList, 3);
            return specialList;
        }
        return "";
    }

    /**
     * Parses the JSON on every call and scans the list in order; a null entry, an unparsable list
     * or a missing inner list all count as not followed.
     */
    public boolean isSpecialAttentionUser(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return false;
        }

        String specialList = getSpecialAttentionList();
        if (TextUtils.isEmpty(specialList)) {
            return false;
        }

        SpecialAttentionListInfo specialAttentionListInfo = GsonUtil.getInstance().fromJson(specialList, SpecialAttentionListInfo.class);
        if (specialAttentionListInfo == null || specialAttentionListInfo.getList() == null) {
            return false;
        }

        for (SpecialAttentionPersonInfo personInfo : specialAttentionListInfo.getList()) {
            if (personInfo != null && uid.equals(personInfo.getUid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when no list is cached yet or the list fails to parse, so a first follow needs
     * a list stored earlier through cacheSpecialAttentionList. Existing uids are not checked, so
     * adding the same person twice leaves two entries.
     */
    public void addSpecialAttentionUser(SpecialAttentionPersonInfo personInfo) {
        if (personInfo == null) {
            return;
        }

        String specialList = getSpecialAttentionList();
        if (TextUtils.isEmpty(specialList)) {
            return;
        }

        SpecialAttentionListInfo specialAttentionListInfo = GsonUtil.getInstance().fromJson(specialList, SpecialAttentionListInfo.class);
        if (specialAttentionListInfo == null || specialAttentionListInfo.getList() == null) {
            return;
        }

        specialAttentionListInfo.getList().add(personInfo);
        // Serializes the changed list and writes it to both stores through
        // cacheSpecialAttentionList.
        cacheSpecialAttentionList(GsonUtil.getInstance().objToJson(specialAttentionListInfo));
    }

    /**
     * Removes only the first entry whose uid matches, because the loop breaks after one removal,
     * so a later duplicate of the same uid stays.
     */
    public void cancelSpecialAttentionUser(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        String specialList = getSpecialAttentionList();
        if (TextUtils.isEmpty(specialList)) {
            return;
        }

        SpecialAttentionListInfo specialAttentionListInfo = GsonUtil.getInstance().fromJson(specialList, SpecialAttentionListInfo.class);
        if (specialAttentionListInfo == null || specialAttentionListInfo.getList() == null) {
            return;
        }

        Iterator<SpecialAttentionPersonInfo> iterator = specialAttentionListInfo.getList().iterator();
        while (iterator.hasNext()) {
            SpecialAttentionPersonInfo personInfo = iterator.next();
            if (personInfo != null && uid.equals(personInfo.getUid())) {
                iterator.remove();
                break;
            }
        }

        // The list is written back even when no entry matched, which stores the same content
        // again.
        cacheSpecialAttentionList(GsonUtil.getInstance().objToJson(specialAttentionListInfo));
    }

    /**
     * The shared store is blanked only if it already holds the key, while SharedPreferences is
     * always blanked. Afterwards getSpecialAttentionList returns an empty string from whichever
     * store answers.
     */
    public void clearSpecialAttentionList() {
        if (isContainKeyForMMKV(COMMON_KEY_SPECIAL_ATTENTION_LIST)) {
            TeamsShareDataManager.getInstance().put(COMMON_KEY_SPECIAL_ATTENTION_LIST, "", 3);
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(COMMON_KEY_SPECIAL_ATTENTION_LIST, "");
        edit.apply();
    }

    /**
     * Only when the shared store already holds the key, it receives an empty string;
     * SharedPreferences always receives false.
     */
    public void clearLoginState() {
        if (isContainKeyForMMKV(COMMON_KEY_LOGIN_STATE)) {
            TeamsShareDataManager.getInstance().put(COMMON_KEY_LOGIN_STATE, "", 3);
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(COMMON_KEY_LOGIN_STATE, false);
        edit.apply();
    }

    /**
     * Writes the shared store even when sharedPreferences is null, and writes the preferences file
     * only when it is set.
     */
    public void cacheMarkDownLongClick(boolean isMarkDownLongClick) {
        TeamsShareDataManager.getInstance().put(COMMON_KEY_MARKDOWN_LONG_CLICK, isMarkDownLongClick, 3);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean(COMMON_KEY_MARKDOWN_LONG_CLICK, isMarkDownLongClick);
            edit.apply();
        }
    }

    /**
     * Defaults to false when the flag was never cached, and copies a SharedPreferences value into
     * the shared store on first read.
     */
    public boolean isMarkDownLongClick() {
        if (isContainKeyForMMKV(COMMON_KEY_MARKDOWN_LONG_CLICK)) {
            return TeamsShareDataManager.getInstance().getBoolean(COMMON_KEY_MARKDOWN_LONG_CLICK, false, 3);
        }
        if (sharedPreferences != null) {
            boolean markDownLongClick = sharedPreferences.getBoolean(COMMON_KEY_MARKDOWN_LONG_CLICK, false);
            TeamsShareDataManager.getInstance().put(COMMON_KEY_MARKDOWN_LONG_CLICK, markDownLongClick, 3);
            return markDownLongClick;
        }
        return false;
    }

    /**
     * Delegates to CacheManager each time; nothing about the user id is cached in this class.
     */
    public String getUserId() {
        return CacheManager.getInstance().getUserId();
    }

    public boolean isTaskScheduled() {
        return isTaskScheduled;
    }

    /**
     * Plain setter with no synchronization or persistence; callers decide when the flag is reset.
     */
    public void setTaskScheduled(boolean taskScheduled) {
        isTaskScheduled = taskScheduled;
    }

    /**
     * This class has no writer for this key; the read-through copies the SharedPreferences value,
     * or an empty string, into the shared store.
     */
    public String getConversationList() {
        if (isContainKeyForMMKV(CONVERSATION_LIST)) {
            return TeamsShareDataManager.getInstance().getString(CONVERSATION_LIST, "", 3);
        }
        if (sharedPreferences != null) {
            String conversationListJson = sharedPreferences.getString(CONVERSATION_LIST, "");
            TeamsShareDataManager.getInstance().put(CONVERSATION_LIST, conversationListJson, 3);
            return conversationListJson;
        }
        return "";
    }
}
