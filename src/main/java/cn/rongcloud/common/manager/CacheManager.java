/*
 * Keeps the app's persisted user, login, device, meeting and dialog state as key/value pairs
 * through SPUtil, behind one lazily built shared instance. Each cache method writes one value
 * under a fixed key, and the matching getter reads it back with a default chosen per method, so a
 * setter and its getter must use the same key constant. The instance takes
 * BaseApplication.application when first requested, and init can swap that context later; every
 * read and write goes through this one context. quitLogin hands a caller-chosen key list to
 * SPUtil.clearExceptKey, and getMobile turns a stored JSON string back into a MobileInfo.
 */
package cn.rongcloud.common.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.bean.MobileInfo;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import java.util.HashSet;
import java.util.List;

public class CacheManager {
    /**
     * Log tag passed to SLog by the two privacy-dialog methods.
     */
    public final static String TAG = "CacheManager";
    private final static String COOKIE = "cookie";
    private final static String IS_LOGIN = "is_login";
    /**
     * Public so code outside this class can name this key, for instance in the key list given to
     * quitLogin.
     */
    public final static String OAID = "oaid";

    //Mtoken
    private final static String RCMT_TOKEN = "rcmt_token";

    //离线头像的Uri
    private final static String OFFLINE_URI = "offline_uri";
    /**
     * Prefix only: cacheOnceHandle and getOnceHandled add an underscore and the caller's string to
     * it, which gives one flag key per string.
     */
    private final static String ONCE_HANDLE = "once_handle";
    private final static String MEETING_ID = "meeting_id";
    private final static String MEETING_HOST_STREAM_ID = "meeting_host_stream_id";
    private final static String MEETING_START_TIME = "meeting_start_time";
    private final static String MEETING_END_TIME = "meeting_end_time";
    private final static String MEETING_SCREEN_USER = "meeting_screen_userId";
    private final static String MEETING_SWITCH_SCREEN_USER = "meeting_switch_screen_user";
    private final static String MEETING_SETTING_LOCK_STATUS = "meeting_setting_lock_status";
    private final static String MEETING_SETTING_USER_JOIN_MIC_STATUS = "meeting_setting_user_join_mic_status";
    private final static String MEETING_SETTING_USER_JOIN_VIDEO_STATUS = "meeting_setting_user_join_video_status";
    private final static String MEETING_SAVE_PUBLISH_STATUS = "meeting_save_publish_def_status";

    private final static String MEETING_VIEWPAGER_COUNT = "meeting_viewPager_count";
    private final static String MEETING_VIEWPAGER_CURRENT_COUNT = "meeting_viewPager_current_count";
    private final static String MEETING_CALL_CODE = "meeting_call_code";
    private final static String MEETING_IS_CALL = "meeting_is_call";

    private final static String WHITE_IS_CALL = "white_is_call";
    private final static String MEETING_USER_NAME = "meeting_user_name";
    private final static String AUTH = "auth";
    private final static String IM_TOKEN = "im_token";
    private final static String STATUS = "status";
    private final static String USER_NAME = "user_name";
    private final static String USER_PHONE = "user_phone";
    private final static String USER_ID = "user_id";
    private final static String SESSION_ID = "session_id";
    private final static String USER_PORTRAIT = "user_portrait";
    private final static String USER_IS_NEW_USER = "user_is_new_user";
    private final static String WORK_PLACE_NAME = "user_work_place_name";
    private final static String IS_ALERT_CAN_OVERLAY = "is_alert_can_overlay";
    private final static String SET_TOP_ID = "set_top_id";
    private final static String HOST_ID = "host_id";


    private final static String SPEAKER_ID = "speaker_id";
    //共享链接
    private final static String SHARE_LINK = "share_link";
    private final static String SHARE_BASE_URL = "share_base_url";
    //共享链接的邮箱发送时间
    private final static String MEETING_SHARE_EMAIL_TIME = "meeting_share_email";
    //是否是打开debug页面
    private final static String IS_OPEN_DEBUG = "is_open_debug";
    //是否需要用户隐私政策弹窗
    private final static String NEED_PRIVACY_DIALOG = "need_privacy_dialog";
    //需要用户隐私政策弹窗
    public final static String IS_NEED_PRIVACY_DIALOG = "isNeed";

    public final static String USER_MOBILE = "userMobile";
    public final static String USER_MOBILE_AREA_CODE = "userMobileAreaCode";


    //登录会议码
    private final static String USER_MEETING_CODE="user_meeting_code";
    private final static String USER_MEETING_PASSWORD="user_meeting_password";
    //是否开启排它登录
    private final static String EXCLUSIVE_ENABLED_PWD="enabledJoinMeetingPwd";
    //排它登录密码
    private final static String EXCLUSIVE_PWD="userExclusiveMeetingPwd";
    //网关主动拉起app
    private final static String USER_SESSIONID="user_sessionid";
    //接口拉取服务器地址
    private final static String RECORD_DOWNLOAD_SERVER_API="recordDownloadServerApi";
    private final static String MEDIA_UPLOAD_SERVER_API="mediaUploadServerApi";
    private final static String WHITE_BOARD_SERVER_API="whiteBoardServerApi";
    private final static String MEDIA_DOWNLOAD_SERVER_API="mediaDownloadServerApi";
    private final static String MEETING_LIB_SERVER_API="meetingLibServerApi";
    //支持上传的图片格式
    private final static String MEDIA_UPLOAD_IMG_TYPE="mediaUploadImgType";
    //保存录制状态
    private final static String MEETING_RECORD_STATUS="meeting_record_status";
    //保存音视频状态
    private final static String MEETING_VIDEO_STATUS="video_status";
    private final static String MEETING_AUDIO_STATUS="audio_status";
    private final static String MEETING_RESOLUTION="meeting_resolution";
    private final static String MEETING_RESOURCE_EXTRA ="meeting_resource_extra";
    private final static String LARGE_URI="large_uri";
    //保存进入上个版本
    private final static String LAST_VERSION_CODE="lastVersionCode";
    private final static String DEVICE_TYPE="device_type";
    private final static String DEVICE_ID="device_id";
    private final static String MDM_NAME="mdmUsername";
    private final static String USER_TYPE="user_type";
    private final static String GETWAY_TOKEN="getway_token";
    /**
     * Public, like OAID and the mobile keys, so callers can refer to this key by name.
     */
    public final static String SAFETY_PASSWORD="safety_pwd";
    //保存邀请消息的UID
    public final static String INVITE_MESSAGE_UID="inviteMessageUid";
    //可对话机器人的UID
    private final static String ROBOT_CHATABLE_UIDS="robotChatableUids";
    //设置没有头像机器人的使用UID
    private final static String ROBOT_NO_AVATAR_UIDS="robotNoAvatarUids";
    //fileTransferRobotId助手机器人
    private final static String ROBOT_FILE_TRANSFER_ID="fileTransferRobotId";
    //groupApprovalRobotId群组审批机器人
    private final static String ROBOT_GROUP_APPROVAL_ID="groupApprovalRobotId";


    //保存当前在线的会议号
    private final static String CURRENT_ONLINE_MEETING_ROOM_ID="current_online_meeting_room_id";




    //-----------------------保存信息----------------------------


    private Context context = null;

    /**
     * Holder class: the JVM builds INSTANCE only when getInstance first touches this class. Class
     * initialization runs once, even across threads, so exactly one CacheManager is created.
     */
    private static class CacheManagerHelper {
        private static final CacheManager INSTANCE = new CacheManager();
    }

    /**
     * Private, so getInstance is the only way to get an instance. It reads
     * BaseApplication.application at that moment, so a first call made before that field is set
     * leaves context null until init is called.
     */
    private CacheManager() {
        init(BaseApplication.application);
    }

    /**
     * Replaces the context used by every later read and write; all callers share it through the
     * singleton.
     */
    public void init(Context context) {
        this.context = context;
    }

    public static CacheManager getInstance() {
        return CacheManagerHelper.INSTANCE;
    }


    /**
     * Stored under IM_TOKEN, the key getToken reads.
     */
    public void cacheToken(String token) {
        SPUtil.put(context, IM_TOKEN, token);
    }

    public void cacheCookie(HashSet<String> cookie) {
        SPUtil.put(context, COOKIE, cookie);
    }
    public void cacheLastVersionCode(int code) {
        SPUtil.put(context, LAST_VERSION_CODE, code);
    }
    /**
     * Returns 0 when no version code has been cached yet.
     */
    public int getLastVersionCode() {
       return (int)SPUtil.get(context,LAST_VERSION_CODE,0);
    }
    public void cacheGetWayToken(String token){
        SPUtil.put(context,GETWAY_TOKEN,token);
    }
    /**
     * Uses SPUtil's two-argument get, unlike getAuth or getDeviceId, which pass an empty-string
     * default. For a missing key it returns whatever that overload returns.
     */
    public String getGetWayToken(){
        return SPUtil.get(context,GETWAY_TOKEN);
    }

    /**
     * Falls back to a new empty set when no cookie set is stored, so in that case callers get an
     * empty set and not the default of the two-argument get.
     */
    public HashSet<String> getCookie() {
        return ((HashSet<String>) SPUtil.get(context, COOKIE, new HashSet<String>()));
    }


    public void cachePhone(String phone){
        SPUtil.put(context,USER_PHONE,phone);
    }
    public void cacheWorkplaceName(String workplaceName){
        SPUtil.put(context,WORK_PLACE_NAME,workplaceName);
    }
    public void cacheMdmName(String name){
        SPUtil.put(context,MDM_NAME,name);
    }
    public String getMdmName(){
       return SPUtil.get(context,MDM_NAME);

    }
    public String getCacheWorkplaceName(){
        return SPUtil.get(context,WORK_PLACE_NAME);

    }



    /**
     * Stored under USER_SESSIONID ("user_sessionid"), not SESSION_ID; getSessionId reads the same
     * key.
     */
    public void cacheSessionId(String sessionId){
        SPUtil.put(context,USER_SESSIONID,sessionId);
    }

    public String getSessionId(){
        return SPUtil.get(context,USER_SESSIONID);

    }
    public void cacheUserName(String name){
        SPUtil.put(context,USER_NAME,name);
    }
    public String getUserName(){
        return SPUtil.get(context,USER_NAME);

    }

    public void cacheMeetingStartTime(Long startTime) {
        SPUtil.put(context, MEETING_START_TIME, startTime);
    }

    /**
     * The default is built as a Long zero so that it matches the Long cast; a start time that was
     * never cached reads as 0.
     */
    public Long getMeetingStartTime() {
        return (Long) SPUtil.get(context, MEETING_START_TIME, Long.parseLong("0"));
    }


    public void cacheMeetingEndTime(Long MeetingEndTime) {
        SPUtil.put(context, MEETING_END_TIME, MeetingEndTime);
    }



    public void cacheUserPortrait(String userPortrait) {
        SPUtil.put(context, USER_PORTRAIT, userPortrait);
    }

    public String getUserPortrait() {
        return SPUtil.get(context, USER_PORTRAIT);

    }

    public void cacheMeetingId(String id) {
        SPUtil.put(context, MEETING_ID, id);
    }

    public String getMeetingId() {
        return SPUtil.get(context, MEETING_ID);
    }

    public void cacheIsNewUser(boolean isNewUser) {
        SPUtil.put(context, USER_IS_NEW_USER, isNewUser);
    }

    /**
     * Returns false until cacheIsNewUser(true) has been stored.
     */
    public boolean isNewUser() {
        return (boolean) SPUtil.get(context, USER_IS_NEW_USER, false);
    }


    public void cacheUserId(String uid) {
        SPUtil.put(context, USER_ID, uid);
    }

    public void cacheAuth(String authToken) {
        SPUtil.put(context, AUTH, authToken);
    }

    public void cacheOaid(String oaid) {
        SPUtil.put(context, OAID, oaid);
    }

    /**
     * Marks the string by storing true under "once_handle_" plus the string; for data "guide" the
     * key is "once_handle_guide". No method here stores false, so the flag stays set until
     * quitLogin clears it, unless that key is in the kept list.
     */
    public void cacheOnceHandle(String data) {
        SPUtil.put(context, ONCE_HANDLE + "_" + data, true);
    }


    public void cacheSaftyPwd(String pwd) {
        SPUtil.put(context, SAFETY_PASSWORD, pwd);
    }

    public void cacheDeviceId(String deviceId) {
        SPUtil.put(context, DEVICE_ID, deviceId);
    }


    public String getSaftyPwd() {
        return SPUtil.get(context, SAFETY_PASSWORD);

    }

    public String getOaid() {
        return SPUtil.get(context, OAID);
    }



    /**
     * Builds the same composite key as cacheOnceHandle and returns false for any string not yet
     * marked.
     */
    public boolean getOnceHandled(String data) {
        return (boolean) SPUtil.get(context, ONCE_HANDLE + "_" + data, false);
    }

    /**
     * Defaults to an empty string, so a missing device id never comes back as null from this
     * getter.
     */
    public String getDeviceId() {
        return (String) SPUtil.get(context, DEVICE_ID, "");
    }

    public String getAuth() {
        return (String) SPUtil.get(context, AUTH, "");
    }

    public String getToken() {
        return SPUtil.get(context, IM_TOKEN);
    }

    public String getUserId() {
        return SPUtil.get(context, USER_ID);
    }


    /**
     * Returns false until true has been cached through cacheAlertCanOverlayNoLonger.
     */
    public Boolean isAlertCanOverlayNoLonger() {
        return (Boolean) SPUtil.get(context, IS_ALERT_CAN_OVERLAY, false);
    }


    public void cacheAlertCanOverlayNoLonger(boolean alertCanOverlayNoLonger) {
        SPUtil.put(context, IS_ALERT_CAN_OVERLAY, alertCanOverlayNoLonger);
    }


    public void cacheIsLogin(Boolean isLogin) {
        SPUtil.put(context, IS_LOGIN, isLogin);
    }

    /**
     * Reads false when nothing has been cached, so no login is assumed before cacheIsLogin(true).
     */
    public Boolean getIsLogin() {
        return (Boolean) SPUtil.get(context, IS_LOGIN, false);
    }

    public void cacheIsOpenDebug(boolean isOpenDebug) {
        SPUtil.put(context, IS_OPEN_DEBUG, isOpenDebug);
    }

    public boolean getIsOpenDebug() {
        return (boolean) SPUtil.get(context, IS_OPEN_DEBUG, false);
    }
    //缓存是否需要用户隐私相关权限弹窗  isNeedPrivacyDialog
    public void cacheNeedPrivacyDialog(boolean isNeedPrivacyDialog) {
        // Logs the new value, then stores it under IS_NEED_PRIVACY_DIALOG ("isNeed"), the key that
        // isNeedPrivacyDialog reads.
        SLog.d("Teams-Log", CacheManager.TAG,"初始化cacheNeedPrivacyDialog: isNeed："+isNeedPrivacyDialog, true);
        SPUtil.put(context, IS_NEED_PRIVACY_DIALOG, isNeedPrivacyDialog);
    }

    //是否需要用户隐私相关权限弹窗  isNeedPrivacyDialog
    public boolean isNeedPrivacyDialog() {
        // Defaults to true: the method reports the dialog as needed until false has been cached,
        // and it logs the value on every call.
        boolean isNeed = (boolean) SPUtil.get(context, IS_NEED_PRIVACY_DIALOG, true);
        SLog.d("Teams-Log", CacheManager.TAG,"初始化isNeedPrivacyDialog: isNeed："+isNeed, true);
        return isNeed;
    }
    /**
     * Passes the caller's key list to SPUtil.clearExceptKey. Keys left out of the list lose their
     * values, and their getters then return their defaults, such as false for getIsLogin.
     */
    public void quitLogin(List<String> list) {
        SPUtil.clearExceptKey(context, list);
    }

    /**
     * Defaults to an empty string; GlideManager tests for emptiness before it uses this value as
     * the offline image Uri.
     */
    public String getOffLineUri() {
        return (String) SPUtil.get(context, OFFLINE_URI, "");
    }

    public String getRcmtToken() {
        return (String) SPUtil.get(context, RCMT_TOKEN, "");
    }

    public String getStatus() {
        return (String) SPUtil.get(context, STATUS, "");
    }

    /**
     * Stores the string exactly as given under a single key.
     */
    public void cacheRobotChattableUids(String uid){
        SPUtil.put(context,ROBOT_CHATABLE_UIDS,uid);
    }

    public void cacheRobotNoAvatarUids(String uid){
        SPUtil.put(context,ROBOT_NO_AVATAR_UIDS,uid);
    }


    /**
     * Stores the string as given; getMobile later parses it as MobileInfo JSON, so it has to be
     * written in that form.
     */
    public void cacheMobile(String mobile){
        SPUtil.put(context,USER_MOBILE,mobile);
    }


    public MobileInfo  getMobile(){
        // The value of the two-argument get is cast to String; the next check catches an empty or
        // missing value.
        String json=(String)SPUtil.get(context,USER_MOBILE);
        // Returns null instead of parsing when nothing usable is stored, so callers must handle a
        // null MobileInfo.
        if(TextUtils.isEmpty(json)){
            return null;
        }
        // Parses the stored JSON into a new MobileInfo on every call.
        return GsonUtil.getInstance().fromJson(json,  MobileInfo.class);

    }


    public void cacheMobileAreaCode(String areaCode){
        SPUtil.put(context,USER_MOBILE_AREA_CODE,areaCode);
    }


    public String  getMobileAreaCode(){
        return (String)SPUtil.get(context,USER_MOBILE_AREA_CODE);
    }

    /**
     * Writes five gateway profile fields under literal keys, one put per field; only the domain
     * account and the account name have getters in this class.
     */
    public void cacheGetWayUserInfo(String accout,String accoutName,String nickName,String email,String emmcode) {
        SPUtil.put(context, "GetWayDomainAccount", accout);
        SPUtil.put(context, "GetWayAccountName", accoutName);
        SPUtil.put(context, "GetWayNickname", nickName);
        SPUtil.put(context, "GetWayEmail", email);
        SPUtil.put(context, "GetWayEmCode", emmcode);
    }

    public String getCacheGetWayDomainAccount(){
        return SPUtil.get(context, "GetWayDomainAccount");
    }
    public String getCacheGetWayAccountName(){
        return SPUtil.get(context, "GetWayAccountName");
    }

    //缓存本次弹窗的时间
    public void cacheSplashDialogAlertTime() {
        // Records the current wall-clock time in milliseconds and replaces the previous timestamp.
        SPUtil.put(context, "splash_dialog_alert_time", System.currentTimeMillis());
    }
    //获取上次弹开窗口的时间
    public long getLastSplashDialogAlertTime() {
       // Read with SPUtil.getLong. With getSplashDialogAlertDuration, a caller can tell whether
       // the interval has passed: a last time of 1,000,000 and a duration of 60,000 make the
       // dialog due again from 1,060,000.
       return SPUtil.getLong(context, "splash_dialog_alert_time");
    }

    //缓存弹窗间隔时长
    public void cacheSplashDialogAlertDuration(long duration) {
         // The duration is kept as a long, in the same unit that the caller compares against the
         // stored timestamp.
         SPUtil.put(context, "splash_dialog_alert_duration",duration);
    }
    //获取弹窗间隔时长
    public long getSplashDialogAlertDuration() {
        return SPUtil.getLong(context, "splash_dialog_alert_duration");
    }


}
