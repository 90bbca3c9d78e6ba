/*
 * Keeps the client's granted permission keys and its server-sent configuration. A lazily created
 * singleton holds the granted keys in an in-memory map and copies each key into the shared map in
 * CommonCacheUtil. Each save method turns its input into JSON, stores it through TeamsCacheUtil,
 * compares it with the JSON that was cached before, and reports INIT, CHANGE or NOCHANGE through
 * the callback it was given. The config getters read and parse the cached JSON again on every
 * call. The has* checks read only the in-memory map, which the constructor fills from cache and
 * saveUniformPermissions replaces.
 */
package com.brivario.teamslib.config;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivario.teamslib.login.model.AppPermission;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.rcelib.config.TeamsConfigInfo;
import io.rong.imkit.rcelib.config.model.CloudSearch;
import io.rong.imkit.rcelib.config.model.PushReceiptConfig;
import io.rong.imkit.rcelib.config.model.SearchConfig;
import io.rong.imkit.rcelib.config.model.TeamsClientGuidance;
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo;
import io.rong.imkit.rcelib.config.model.MessageReceiptConfig;
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 获取权限配置类
 */
public class UniformAuth {

    //tab
    public static final String PERMISSION_CHAT = "chat";
    public static final String PERMISSION_TASK = "task";
    public static final String PERMISSION_APPROVAL = "approval";
    public static final String PERMISSION_CALENDAR = "calendar";
    public static final String PERMISSION_EXPLORE = "explore";
    public static final String PERMISSION_DOC = "doc";
    public static final String PERMISSION_T5T = "t5t";
    public static final String PERMISSION_TEAM = "team";

    /** 接口合集 start **/
    //会话
    public static final String PERMISSION_CHAT_BOOT = "chat:boot"; //开机自启动
    public static final String PERMISSION_CHAT_VOICE_SPEECH_TO_TEXT = "chat:asr"; //语音转文本
    public static final String PERMISSION_CHAT_CREATE_GROUP = "chat:creatGroup"; //创建群聊
    public static final String PERMISSION_CHAT_AUTO_REPLY = "chat:response"; //会话回复与引用
    public static final String PERMISSION_CHAT_FOLLOW = "chat:follow";
    //通讯录
    public static final String PERMISSION_CONTACT = "contacts";
    public static final String PERMISSION_CONTACT_MYGROUP = "contacts:group";
    //个人中心
    public static final String PERMISSION_ME_REPORT = "m:report"; //申请报告豁免
    public static final String PERMISSION_ME_TOKEN = "m:e:token"; //Token窗口接口列表
    public static final String PERMISSION_ME_JOBTAG = "m:label"; //职场标签配置
    public static final String PERMISSION_ME_JOBTAG_ADD = "m:label:add";
    //个人名片
    public static final String PERMISSION_ME_CONTACT_CARD = "m:card"; //个人名片分享传输
    //智能会议
    public static final String PERMISSION_CALENDAR_MEETING = "calendar:meeting"; //智能会议
    public static final String PERMISSION_CALENDAR_MIRACAST = "calendar:miracast";
    public static final String PERMISSION_CALENDAR_DM = "calendar:dm";
    public static final String PERMISSION_CALENDAR_DM_MANAGER = "calendar:dm:manager";
    //个人档案
    public static final String PERMISSION_CHAT_PROFILE = "chat:profile"; //个人档案接口合集
    public static final String PERMISSION_CHAT_PROFILE_DEPT = "chat:profile:dept"; //查看个人档案挂靠部门
    public static final String PERMISSION_CHAT_PROFILE_EMAIL = "chat:profile:mail"; //查看个人档案邮箱
    public static final String PERMISSION_CHAT_PROFILE_STATION = "chat:profile:station"; //查看个人档案岗位
    public static final String PERMISSION_CHAT_PROFILE_WORK = "chat:profile:work"; //查看个人档案工作详情
    public static final String PERMISSION_CHAT_PROFILE_BP = "chat:profile:bp"; //查看个人簿配置档案
    public static final String PERMISSION_CHAT_PROFILE_REPORT = "chat:profile:report"; //查看个人档案汇报关系
    public static final String PERMISSION_CHAT_PROFILE_LEADER = "chat:profile:leader"; //查看个人档案分租负责人
    public static final String PERMISSION_CHAT_PROFILE_SUBJECT = "chat:profile:subject"; //查看个人档案主修领域
    //客户和人脉标签
    public static final String PERMISSION_CLIENT_ADDRESS_LABEL = "client:address.label"; //客户和人脉标签
    //AI直播助手
    public static final String PERMISSION_AI_MINUTES = "aiminutes"; //AI直播助手
    public static final String PERMISSION_VPN_TRUST = "g:nss"; // VPN可信
    public static final String PERMISSION_CLOUD_SEARCH = "g:cloud:search"; //云搜索开关
    public static final String PERMISSION_ERROR_CHAT_NOTICE_CALENDAR = "calendar:chat:notice";
    public static final String PERMISSION_ERROR_ABNORMAL_CALENDAR = "calendar:abnormal";
    public static final String PERMISSION_ME_WALLET = "g:qifupay"; // 聚合支付

    //andriod拓展集

    public static final String PERMISSION_ANDROID_WATER_MARK = "g:watermark:android"; //水印





    /** 接口合集 end**/

    private static final String TAG = UniformAuth.class.getSimpleName();

    /**
     * Main tab keys that saveUniformPermissions checks: removing any of these four from the cached
     * list is what turns a differing list into a CHANGE report.
     */
    private String[] mainPermissionList={PERMISSION_CHAT,PERMISSION_APPROVAL,PERMISSION_EXPLORE,PERMISSION_CALENDAR};

    /**
     * Used as a set, with each key mapped to itself; only containsKey is read, and it stays in
     * step with CommonCacheUtil's teamsCommonPermissionMap.
     */
    private Map<String,Object> teamsPermissionMap = new HashMap<>();

    /**
     * Reads the date_range enable flag from the cloud_search section of the cached config, which
     * getTeamsConfig parses again on this call.
     */
    public boolean hasCloudSearch(){
        CloudSearch conf = getTeamsConfig().getCloud_search();
        return conf.getDate_range().isEnable();
    }
    //获取云搜索天数范围
    public String getCloudSearchDuration(){
        // Returns the raw string parameter of date_range without parsing it, so callers must
        // convert it to a day count themselves.
        CloudSearch conf = getTeamsConfig().getCloud_search();

        return  conf.getDate_range().getParamValue();
    }

    public String getAndroidPushReceiptApi(){
        // Gives the string parameter of android_receipt_api from the cached config, or the value
        // held by a default-built TeamsConfigInfo when nothing is cached.
        PushReceiptConfig conf = getTeamsConfig().getAndroid_receipt();

        return  conf.getAndroid_receipt_api().getParamValue();
    }

    public boolean hasGuidanceCloudDocSend(){

        TeamsClientGuidance clientGuidance = getTeamsConfig().getClient_guidance();
        return clientGuidance.getAndroid_doc_send().isEnable();
    }

    public boolean hasGuidanceCloudDocCreate(){

        TeamsClientGuidance clientGuidance = getTeamsConfig().getClient_guidance();
        return clientGuidance.getAndroid_doc_create().isEnable();
    }

    public boolean hasGuidanceTask(){
        TeamsClientGuidance clientGuidance = getTeamsConfig().getClient_guidance();
        return clientGuidance.getAndroid_task().isEnable();
    }
    public boolean hasGuidanceDrawer(){
        TeamsClientGuidance clientGuidance = getTeamsConfig().getClient_guidance();
        return clientGuidance.getAndroid_drawer().isEnable();
    }
    //搜索延迟时间
    public long getsearchDelayDuration() {
        // Gives the delay in milliseconds: when android_search_local is enabled and has a
        // non-empty value, that value is read as seconds; otherwise the result falls back to 1500.
        SearchConfig clientSearchConfig = getTeamsConfig().getClient_search();
        if (clientSearchConfig.getAndroid_search_local().isEnable()){
            String strTime = clientSearchConfig.getAndroid_search_local().getParamValue();
            System.out.println("~~~~~~"+strTime);
            if (!TextUtils.isEmpty(strTime)) {
                long l = 0;
                try {
                    // A non-numeric value is not swallowed but rethrown as an unchecked
                    // RuntimeException, so it reaches the caller instead of falling back to 1500.
                    l = Long.parseLong(strTime);
                    // 现在 l 包含了从 String 转换来的 long 类型的值
                } catch (NumberFormatException e) {
                    // 字符串不能解析为整数时抛出异常
                    throw new RuntimeException(e);
                }
                // The value is in seconds, so a parameter of "2" gives 2 * 1000 = 2000 ms; a
                // negative value passes through as a negative delay.
                return l * 1000;
            }
        }

        // Used when the switch is off or its parameter is empty.
        return 1500;
    }
    public boolean hasGuidanceMore(){
        TeamsClientGuidance clientGuidance = getTeamsConfig().getClient_guidance();
        return clientGuidance.getAndroid_more().isEnable();
    }




    /**
     * Runs once, on the first getInstance call, and fills both maps from the cached JSON list so
     * permission checks work before any fresh save; with no cache, both start empty.
     */
    private UniformAuth() {
        String uniformPermissions = TeamsCacheUtil.getInstance().getAppPermissionMenu();
        if (!TextUtils.isEmpty(uniformPermissions)) {
            List<String> permissionList = new Gson().fromJson(uniformPermissions, new TypeToken<List<String>>() {
            }.getType());
            for (String s : permissionList) {
                teamsPermissionMap.put(s,s);
                Log.d(TAG, "权限UniformAuth: s:"+s );
                CommonCacheUtil.getInstance().teamsCommonPermissionMap.put(s,s);
            }
        }
    }


    /**
     * The JVM initializes a holder class only when it is first used, and only once, so INSTANCE is
     * built lazily on the first getInstance call even when callers race.
     */
    private static class Helper {
        private static final UniformAuth INSTANCE = new UniformAuth();
    }

    public static UniformAuth getInstance() {
        return Helper.INSTANCE;
    }

    /**
     * Listener shared by the whole process; saveUniformPermissions notifies it after the per-call
     * callback, on every call, with a null ChangeType.
     */
    private AuthorityChangeCallback authorityChangeCallback;


    /**
     * 保存统一权限
     * @param permissionList 统一权限列表
     *
     * @param changeCallback 替换之前缓存的数据，并通过返回标识，判断权限是否发生变化
     */
    public void saveUniformPermissions(List<String> permissionList, AuthorityChangeCallback changeCallback) {
        // Both maps are cleared before they are filled again, so revoked keys disappear; duplicate
        // keys in the input collapse into one entry.
        teamsPermissionMap.clear();
        CommonCacheUtil.getInstance().teamsCommonPermissionMap.clear();
        for (String s : permissionList) {
             SLog.d("Teams-Log",TAG,"权限saveUniformPermissions :"+s);
            teamsPermissionMap.put(s,s);
            CommonCacheUtil.getInstance().teamsCommonPermissionMap.put(s,s);
        }
        //动态设置显示职场标签
        if (teamsPermissionMap.containsKey(UniformAuth.PERMISSION_ME_JOBTAG)) {
            RongConfigCenter.conversationConfig().setShowJobTag(true);
        } else {
            RongConfigCenter.conversationConfig().setShowJobTag(false);
        }

        // The old cache is read before cacheAppPermissionMenu overwrites it; reversing the two
        // steps would compare the new list against itself.
        String permissionJson = new Gson().toJson(permissionList);
        String oldPermissionCache = TeamsCacheUtil.getInstance().getAppPermissionMenu();
        SLog.d("Teams-Log",TAG,"CONFIG_UNIFORM_PERMISSIONS: 3.8.0ConfigInfo:"+permissionJson);
        SLog.d("Teams-Log",TAG,"CONFIG_UNIFORM_PERMISSIONS_CACHE:3.8.0 ConfigInfo_Cache:"+oldPermissionCache);
        TeamsCacheUtil.getInstance().cacheAppPermissionMenu(permissionJson);
        // An empty old cache means a first save, reported as INIT no matter what the contents are.
        if (TextUtils.isEmpty(oldPermissionCache)) {
            if (changeCallback != null) {
                changeCallback.onChange(AuthorityType.UNIFORM, ChangeType.INIT);
            }
        } else {
            List<String> oldPermissionList = new Gson().fromJson(oldPermissionCache, new TypeToken<List<String>>() {
            }.getType());
            // Compares as sets after a size check, so order does not matter: ["a","b"] equals
            // ["b","a"].
            boolean comparePermission = compareLists(permissionList, oldPermissionList);
            // CHANGE requires both a differing list and a removed main tab. Old ["chat","task"]
            // with new ["task"] gives CHANGE; old ["task"] with new ["task","chat"] gives
            // NOCHANGE, because adding keys or changing keys outside the main list never counts.
            if (!comparePermission && isInMainList(oldPermissionCache, permissionJson, mainPermissionList)) {
                SLog.d("Teams-Log",TAG,"CONFIG_UNIFORM_PERMISSIONS: 3.8.0权限变更，请退出并重新启动APP");

                if (changeCallback!=null){
                    changeCallback.onChange(AuthorityType.UNIFORM,ChangeType.CHANGE);
                }
            }else {
                if (changeCallback!=null){
                    changeCallback.onChange(AuthorityType.UNIFORM,ChangeType.NOCHANGE);
                }
            }
        }

        // The shared listener is told after the per-call callback, whatever the outcome, and
        // receives null as the ChangeType.
        if (authorityChangeCallback!=null){
            Log.d(TAG, "获取统一权限saveUniformPermissions:结果返回 " );
            authorityChangeCallback.onChange(AuthorityType.UNIFORM,null);
        }
    }

    public void saveAppPayConfig(List<AppPermission> permissionList,AuthorityChangeCallback authorityChangeCallback){
        // Compares raw JSON strings, so the same entries in another order count as CHANGE; all
        // three outcomes report AuthorityType.UNIFORM, and the in-memory permission map is left
        // untouched.
        String permissionJson = GsonUtil.getInstance().objToJson(permissionList);
        String oldPermissionCache = TeamsCacheUtil.getInstance().getAppPayPermissionMenu();
        TeamsCacheUtil.getInstance().cacheAppPayPermissionMenu(permissionJson);
        SLog.d("Teams-Log",TAG,"jsApi 支付权限：" +permissionJson,true);

        if (TextUtils.isEmpty(oldPermissionCache)) {
            if (authorityChangeCallback != null) {
                authorityChangeCallback.onChange(AuthorityType.UNIFORM, ChangeType.INIT);
            }
        } else {
            if (!TextUtils.equals(oldPermissionCache,permissionJson)){
                if (authorityChangeCallback!=null){
                    authorityChangeCallback.onChange(AuthorityType.UNIFORM,ChangeType.CHANGE);
                }
            }else {
                if (authorityChangeCallback!=null){
                    authorityChangeCallback.onChange(AuthorityType.UNIFORM,ChangeType.NOCHANGE);
                }
            }
        }
    }

    public void saveTeamsConfig(TeamsConfigInfo configInfo, AuthorityChangeCallback changeCallback) {
        // getClient_receipt() is dereferenced directly. When the read receipt param is null, the
        // method returns before caching anything and fires no callback.
        MessageReceiptConfig.AndroidParam param = configInfo.getClient_receipt().getClient_read_receipt();
        if (param == null) return;
        if (!TextUtils.isEmpty(param.getParamValue())){
            try {
                // The parameter is the group member size limit; Integer.valueOf throws before
                // setEnableReadReceiptGroup runs, so a bad value like "abc" leaves only the
                // catch's defaults (500, enabled) applied.
                RongConfigCenter.conversationConfig().setEnableReadReceiptGroupMemberSize(Integer.valueOf(param.getParamValue()));
                RongConfigCenter.conversationConfig().setEnableReadReceiptGroup(param.isEnable());
            }catch (NumberFormatException e){
                RongConfigCenter.conversationConfig().setEnableReadReceiptGroupMemberSize(500);
                RongConfigCenter.conversationConfig().setEnableReadReceiptGroup(true);
            }
        }else {
            // An empty parameter also falls back to a size of 500 with group receipts enabled,
            // ignoring the param's own enable flag.
            RongConfigCenter.conversationConfig().setEnableReadReceiptGroupMemberSize(500);
            RongConfigCenter.conversationConfig().setEnableReadReceiptGroup(true);
        }
        // The old cache is read before the new JSON is written to both TeamsCacheUtil and
        // CommonCacheUtil; change detection is a plain comparison of the JSON strings.
        String teamsConfigJson = new Gson().toJson(configInfo);
        String oldTeamsConfigCache = TeamsCacheUtil.getInstance().getTeamsAppConfig();
        TeamsCacheUtil.getInstance().cacheTeamsConfig(teamsConfigJson);
        CommonCacheUtil.getInstance().cacheTeamsConfig(teamsConfigJson);

        SLog.d("Teams-Log","CONFIG_TEAMS: ConfigInfo",teamsConfigJson,true);
        SLog.d("Teams-Log","CONFIG_TEAMS_CACHE: ConfigInfo_Cache",oldTeamsConfigCache,true);
        // A first save reports UNIFORM/INIT, while later saves report APP_SWITCH with CHANGE or
        // NOCHANGE.
        if (TextUtils.isEmpty(oldTeamsConfigCache)){
            if (changeCallback!=null){
                changeCallback.onChange(AuthorityType.UNIFORM,ChangeType.INIT);
            }
        }else {
            if (!TextUtils.equals(oldTeamsConfigCache,teamsConfigJson)){
                SLog.d("Teams-Log",TAG, "saveTeamsConfig: 权限变更,重启后生效",true);

                if (changeCallback!=null){
                    changeCallback.onChange(AuthorityType.APP_SWITCH,ChangeType.CHANGE);
                }
            }else {
                if (changeCallback!=null){
                    changeCallback.onChange(AuthorityType.APP_SWITCH,ChangeType.NOCHANGE);
                }
            }
        }


    }

    /**
     * Returns true when a main key appears in the old cached JSON but not in the new one, i.e. a
     * main tab was removed; added keys never count. The match searches the raw JSON text for the
     * quoted key, so an entry such as "chat:boot" does not count "chat" as present. An empty new JSON
     * counts as removal, and an empty key list counts as none.
     */
    private boolean isInMainList(String cacheJson, String payloadMenuJson, String... mains) {

        if (TextUtils.isEmpty(payloadMenuJson)){
            return true;
        }
        if (mains==null||mains.length<=0){
            return false;
        }
        boolean isIn = false;
        for (String k:mains){
            String quotedKey = "\"" + k + "\"";
            if (cacheJson.contains(quotedKey)){
                if (!payloadMenuJson.contains(quotedKey)){
                    return true;
                }
            }
        }
        return isIn;
    }

    /**
     * Builds the symmetric difference in order, first-list extras then second-list extras: [a,b]
     * and [b,c] give [a,c]. Duplicates are kept, and List.contains makes it quadratic.
     */
    private <T> List<T> getUniqueElements(List<T> list1, List<T> list2) {
        List<T> uniqueElements = new ArrayList<>();

        // 添加第一个列表中唯一的元素
        for (T element : list1) {
            if (!list2.contains(element)) {
                uniqueElements.add(element);
            }
        }

        // 添加第二个列表中唯一的元素
        for (T element : list2) {
            if (!list1.contains(element)) {
                uniqueElements.add(element);
            }
        }
        return uniqueElements;
    }
    public void saveSearchAndContactPermissions(SearchAndContactPermissionConfigInfo configInfo, AuthorityChangeCallback authorityChangeCallback) {
        // Same read-old, write-new, compare-strings flow as saveTeamsConfig, but there is no early
        // return, so every call caches and reports.
        String configInfoJson = new Gson().toJson(configInfo);
        String oldConfigInfoCache = TeamsCacheUtil.getInstance().getContactPermissionConfig();
        TeamsCacheUtil.getInstance().cacheSearchAndContactPermissionConfig(configInfoJson);
        //更新权限缓存
        ContactPermFilterUtil.getInstance().updateContactPermissionConfig();

        SLog.d("Teams-Log","CONFIG_CONTACT: Contact Permission Config",configInfoJson);
        SLog.d("Teams-Log","CONFIG_CONTACT_CACHE:  Contact Permission Config Cache",oldConfigInfoCache);

        if (TextUtils.isEmpty(oldConfigInfoCache)){
            if (authorityChangeCallback!=null){
                authorityChangeCallback.onChange(AuthorityType.UNIFORM,ChangeType.INIT);
            }
        }else {
            if (!TextUtils.equals(configInfoJson,oldConfigInfoCache)){
                SLog.d("Teams-Log",TAG,"CONFIG_CONTACT: 权限变更，重启后生效");
                if (authorityChangeCallback!=null){
                    authorityChangeCallback.onChange(AuthorityType.APP_SWITCH,ChangeType.CHANGE);
                }
            }else {
                if (authorityChangeCallback!=null){
                    authorityChangeCallback.onChange(AuthorityType.APP_SWITCH,ChangeType.NOCHANGE);
                }
            }
        }

    }

    public void saveCommonAppExtendData(AppCommonExtendDataInfo commonExtendDataInfo, AuthorityChangeCallback authorityChangeCallback) {
        // Follows the same flow as saveSearchAndContactPermissions: INIT on an empty old cache,
        // then APP_SWITCH with CHANGE or NOCHANGE by string comparison.
        String commonExtendDataInfoJson = new Gson().toJson(commonExtendDataInfo);
        String oldExtendDataInfoCache = TeamsCacheUtil.getInstance().getCommonAppExtendData();
        TeamsCacheUtil.getInstance().cacheCommonAppExtendConfig(commonExtendDataInfoJson);

        SLog.d("Teams-Log","commonExtendDataInfoJson: Contact Permission Config",commonExtendDataInfoJson);
        SLog.d("Teams-Log","commonExtendDataInfoCache:  Contact Permission Config Cache",oldExtendDataInfoCache);

        if (TextUtils.isEmpty(oldExtendDataInfoCache)){
            if (authorityChangeCallback!=null){
                authorityChangeCallback.onChange(AuthorityType.UNIFORM,ChangeType.INIT);
            }
        }else {
            if (!TextUtils.equals(commonExtendDataInfoJson,oldExtendDataInfoCache)){
                SLog.d("Teams-Log",TAG,"commonExtendDataInfoJson: 权限变更，重启后生效");
                if (authorityChangeCallback!=null){
                    authorityChangeCallback.onChange(AuthorityType.APP_SWITCH,ChangeType.CHANGE);
                }
            }else {
                if (authorityChangeCallback!=null){
                    authorityChangeCallback.onChange(AuthorityType.APP_SWITCH,ChangeType.NOCHANGE);
                }
            }
        }

    }
    //通讯录 全局搜索 通用

    public List<String> getContactWhite() {
        // Parses the cached contact config on every call; with nothing cached, the lists come from
        // a default-built SearchAndContactPermissionConfigInfo.
        return getContactPermissionConfig().getContactPerm().getWhiteList();
    }



    public List<String> getContactBlack(){
        return getContactPermissionConfig().getContactPerm().getBlackList();
    }


    public List<String> getSearchContactWhite(){
        return getContactPermissionConfig().getSearchContactPerm().getWhiteList();
    }

    public List<String> getSearchContactBlack(){
        return getContactPermissionConfig().getSearchContactPerm().getBlackList();
    }

    public long getUniformPermissionsUpdateTime() {
        // The update time is kept by TeamsCacheUtil; this class never writes it.
        return TeamsCacheUtil.getInstance().getAppPermissionMenuUpdateTime();
    }

    /**
     * A fresh default object is built on every call but returned only when the cache is empty;
     * otherwise the cached JSON is parsed again, so callers never share an instance.
     */
    public TeamsConfigInfo getTeamsConfig() {
        TeamsConfigInfo teamsConfigInfo = new TeamsConfigInfo();

        String configJson = TeamsCacheUtil.getInstance().getTeamsAppConfig();
        return !TextUtils.isEmpty(configJson) ? new Gson().fromJson(configJson, TeamsConfigInfo.class) : teamsConfigInfo;
    }

    public SearchAndContactPermissionConfigInfo getContactPermissionConfig() {
        SearchAndContactPermissionConfigInfo permissionConfigInfo = new SearchAndContactPermissionConfigInfo();
        String json = TeamsCacheUtil.getInstance().getContactPermissionConfig();
        return  !TextUtils.isEmpty(json) ? new Gson().fromJson(json, SearchAndContactPermissionConfigInfo.class) : permissionConfigInfo;
    }

    public AppCommonExtendDataInfo getAppCommonExtendDataInfo() {
        AppCommonExtendDataInfo commonExtendDataInfo = new AppCommonExtendDataInfo();
        String json = TeamsCacheUtil.getInstance().getCommonAppExtendData();
        return  !TextUtils.isEmpty(json) ? new Gson().fromJson(json, AppCommonExtendDataInfo.class) : commonExtendDataInfo;
    }

    public String getAllPermissionFromCache() {
        // Gives the cached permission list as raw JSON, not the in-memory map, so it reflects the
        // last write to cache.
        return TeamsCacheUtil.getInstance().getAppPermissionMenu();
    }

    /**
     * 是否有权限
     *
     * @param permissionName 需要判断的权限
     * @return boolean 是否有权限,即是否包含这个权限
     */
    public boolean hasPermission(String permissionName) {
        // Exact key match only: holding "chat" does not grant "chat:boot", because each scoped
        // name is a separate key.
        boolean has = teamsPermissionMap.containsKey(permissionName);
        if (!has) {
            SLog.d("Teams-Log","hasPermission","no contains permissionName :"+permissionName,true);
        }
        return has;
    }

    //ai
    public boolean hasAiWorkPermission() {
        // Either of the two literal keys is enough to grant AI work access.
        return teamsPermissionMap.containsKey("gpt")
                ||teamsPermissionMap.containsKey("imai");
    }

    public boolean hasTabTask() {
        return teamsPermissionMap.containsKey(UniformAuth.PERMISSION_TASK);
    }

    public boolean hasTabApproval() {
        return teamsPermissionMap.containsKey(UniformAuth.PERMISSION_APPROVAL);
    }

    public boolean hasTabExplore() {
        return teamsPermissionMap.containsKey(UniformAuth.PERMISSION_EXPLORE);
    }

    public boolean hasTabCalendar() {
        return teamsPermissionMap.containsKey(UniformAuth.PERMISSION_CALENDAR);
    }

    public boolean hasTabDoc() {
        return teamsPermissionMap.containsKey(UniformAuth.PERMISSION_DOC);
    }

    public boolean hasTabT5t() {
        return teamsPermissionMap.containsKey(UniformAuth.PERMISSION_T5T);
    }

    public void clearCache() {
        // The singleton constructor never runs again, so after this every has* check returns false
        // until saveUniformPermissions is called.
        teamsPermissionMap.clear();
        CommonCacheUtil.getInstance().teamsCommonPermissionMap.clear();
        TeamsCacheUtil.getInstance().clearAuthConfig();
    }



    /**
     * Two nulls count as equal and one null as different. Equal sizes plus equal sets count as
     * equal, so [a,a,b] and [a,b,b] match.
     */
    private boolean compareLists(List<?> list1, List<?> list2) {
        if (list1 == null && list2 == null) {
            return true;
        }

        if (list1 == null || list2 == null || list1.size() != list2.size()) {
            return false;
        }

        // 使用 HashSet 进行快速比较
        return new HashSet<>(list1).equals(new HashSet<>(list2));
    }

    public AuthorityChangeCallback getAuthorityChangeCallback() {
        return authorityChangeCallback;
    }

    public void setAuthorityChangeCallback(AuthorityChangeCallback authorityChangeCallback) {
        this.authorityChangeCallback = authorityChangeCallback;
    }

    /**
     * Callers get the module type plus INIT, CHANGE or NOCHANGE; the shared listener may also
     * receive a null ChangeType.
     */
    public interface AuthorityChangeCallback {
        /**
         * 权限变更回调
         * @param type  关联权限模块类型
         * @param changeType    改变结果 {@link ChangeType}
         */
        void onChange(AuthorityType type, ChangeType changeType);
    }

    /**
     * UNIFORM marks uniform permission saves, pay config saves and every first save; APP_SWITCH
     * marks later config, contact and extend data comparisons.
     */
    public enum AuthorityType {
        UNIFORM,
        APP_SWITCH
    }


    /**
     * Each constant carries a fixed number, 1, 2 or 3, that getValue exposes for callers that need
     * an int instead of the enum.
     */
    public enum ChangeType {
        INIT(1),
        CHANGE(2),
        NOCHANGE(3);
        int value;

        ChangeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
