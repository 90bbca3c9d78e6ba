/*
 * Keeps the app's server-driven feature configuration in one process-wide instance. init builds it
 * and at once restores the last config saved as JSON in the default SharedPreferences, and
 * getInstance hands it out afterwards. The query methods read switches, URLs, robot ids and limits
 * from the ConfigInfo held in mConfig. syncConfigFromServer fetches a fresh ConfigInfo over HTTP
 * and swaps it into mConfig, notifies the TaskDispatcher and the caller, then saves it for the
 * next start and pushes the server addresses it holds into CacheManager. init must run before any
 * other call.
 */
package cn.rongcloud.rce.lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.TaskDispatcher;
import cn.rongcloud.rce.lib.config.model.MediaServer;
import cn.rongcloud.rce.lib.config.model.NoticeRedDot;
import cn.rongcloud.rce.lib.config.model.Password;
import cn.rongcloud.rce.lib.config.model.Robot;
import cn.rongcloud.rce.lib.config.model.RongIMInfo;
import cn.rongcloud.rce.lib.config.model.RtcInfo;
import cn.rongcloud.rce.lib.config.model.Security;
import cn.rongcloud.rce.lib.config.model.WhiteBoard;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class FeatureConfigManager {
    public static final String TAG = FeatureConfigManager.class.getSimpleName();
    public static final String CONFIG_NET_TYPE = "";
    /**
     * Name of a private preferences file that holds only the whiteboard URL, kept apart from the
     * default preferences that hold the full config JSON.
     */
    private static final String RCE_SP = "RceSp";

    /**
     * Key of the full config JSON in the default preferences; syncConfigFromServer writes it and
     * loadConfig reads it back at construction.
     */
    private static final String CONFIG_SERVER_SP = "SERVER_CONFIG";
    /**
     * Relative path handed to HttpClientHelper.get together with the netEnvironment query
     * parameter.
     */
    private static final String CONFIG_SERVER_URL = "/configuration/all";
    private static final String CONFIG_SERVER_WHITE_BOARD_SP = "SERVER_CONFIG_WHITE_BOARD";
    private HttpClientHelper mHttpClient;
    private SharedPreferences mSharedPre;
    private Gson mGson;
    private TaskDispatcher dispatcher;
    /**
     * Set in the constructor to either the parsed cache or a new ConfigInfo, then replaced as a
     * whole by each non-null sync result; every getter reads through it.
     */
    private ConfigInfo mConfig;
    private static FeatureConfigManager mInstance;
    private SharedPreferences preferences;
    /**
     * Becomes true once a config has come from an accepted cache entry or from a successful sync.
     */
    private boolean isExistCache = false;


    /**
     * getFeature switches on the constants themselves; the numeric value is only exposed through
     * getValue.
     */
    public enum ConfigType {
        CONFIG_REDPACKET(0),
        CONFIG_VOIP(1),
        CONFIG_CONF_CALL(2),
        CONFIG_PIN(3),
        CONFIG_FRIEND(4),
        CONFIG_ORG_STRUCTURE(5),
        CONFIG_REGISTRATION(6),
        CONFIG_VOICE_INPUT(7),
        CONFIG_LOCATION(8),
        CONFIG_WORK(9),
        CONFIG_EMOTICON(10),
        CONFIG_CONF_CALL_VISITOR_ENABLE(11),
        CONFIG_SMS_ENABLE(12),
        CONFIG_PRIVACY(13),
        CONFIG_WATER_MARK_ENABLE(14),
        CONFIG_MOMENT(15),
        CONFIG_PUSH(16),
        CONFIG_QR_CODE(17),
        CONFIG_REMOTE_CONTROL(18),
        CONFIG_AUDIO(19),
        CONFIG_VIDEO(20),
        CONFIG_LOCK_ACCOUNT(21),
        CONFIG_APPROVAL_CENTER(22),
        CONFIG_USER_HOMEPAGE(23),
        CONFIG_WORKSPACE(24),
        CONFIG_AUDIO_PLUGIN(25),
        CONFIG_VIDEO_PLUGIN(26),
        CONFIG_CYCLE(27),
        CONFIG_SCHEDULE(28),
        CONFIG_ONLINE_VIDEO_MEETING(29),
        CONFIG_SEND_MSGCODE_NEED_IMAGE_CODE(30);


        int value;

        ConfigType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }


    private FeatureConfigManager(Context context, HttpClientHelper client,TaskDispatcher dispatcher) {
        mHttpClient = client;
        mSharedPre = PreferenceManager.getDefaultSharedPreferences(context);
        mGson = new Gson();
        this.dispatcher = dispatcher;
        preferences = context.getSharedPreferences(RCE_SP, Context.MODE_PRIVATE);
        // Must come last, because loadConfig reads through mSharedPre and mGson, which are
        // assigned just above.
        loadConfig();
    }

    public static FeatureConfigManager getInstance() {
        if (mInstance == null) {
            // Thrown whenever getInstance is called before init.
            throw new IllegalArgumentException("Feature config manager not initial yet!");
        }

        return mInstance;
    }

    public static void init(Context context, HttpClientHelper client,TaskDispatcher dispatcher) {
        // Each call builds a new manager and reloads the cached config; references taken from an
        // earlier instance keep that older object.
        mInstance = new FeatureConfigManager(context, client,dispatcher);
    }

    /**
     * FRIEND, AUDIO_PLUGIN and SEND_MSGCODE_NEED_IMAGE_CODE have no case and return false through
     * default. The config-backed cases dereference each feature object without a null check, so
     * they expect that section to exist in mConfig.
     */
    public boolean getFeature(ConfigType type) {
        switch (type) {
            case CONFIG_REDPACKET:
                return mConfig.getFeatures().getRedPacket().getEnable();
            case CONFIG_VOIP:
                return mConfig.getFeatures().getVoip().getEnable();
            case CONFIG_PIN:
                return mConfig.getFeatures().getPin().getEnable();
            case CONFIG_MOMENT:
                return mConfig.getFeatures().getMoment().isEnable();
            case CONFIG_ORG_STRUCTURE:
                return mConfig.getFeatures().getOrganization().getEnable();
            case CONFIG_REGISTRATION:
                return mConfig.getFeatures().getRegistration().getEnable();
            case CONFIG_VOICE_INPUT:
                return mConfig.getFeatures().getVoiceInput().getEnable();
            case CONFIG_LOCATION:
                return mConfig.getFeatures().getLocation().getEnable();
            case CONFIG_WORK:
                return mConfig.getFeatures().getWork().getEnable();
            case CONFIG_EMOTICON:
                return mConfig.getFeatures().getEmoticon().getEnable();
            // Staff and visitor conference calls read two separate flags of the same call section.
            case CONFIG_CONF_CALL:
                return mConfig.getFeatures().getCall().getStaffEnable();
            case CONFIG_CONF_CALL_VISITOR_ENABLE:
                return mConfig.getFeatures().getCall().getVisitorEnable();
            case CONFIG_SMS_ENABLE:
                return mConfig.getFeatures().getSms().getEnable();
            case CONFIG_PRIVACY:
                // True here means the mobile number is displayed, not that privacy protection is
                // on.
                return mConfig.getFeatures().getPrivacy().isDisplayMobile();
            case CONFIG_WATER_MARK_ENABLE:
                return mConfig.getFeatures().getWaterMark().getEnable();
            case CONFIG_PUSH:
                return mConfig.getFeatures().getPush().isEnable();
            case CONFIG_QR_CODE:
                return mConfig.getFeatures().getQrCode().isLoginEnable();
            case CONFIG_REMOTE_CONTROL:
                return mConfig.getFeatures().getRemoteControl().getEnable();
            // Audio and video read their own flags on the voip section, independently of the voip
            // enable flag used by CONFIG_VOIP.
            case CONFIG_AUDIO:
                return mConfig.getFeatures().getVoip().isAudioEnable();
            case CONFIG_VIDEO:
                return mConfig.getFeatures().getVoip().isVideoEnable();
            case CONFIG_LOCK_ACCOUNT:
                return mConfig.getFeatures().getLockAccount().isEnable();
            // 以下功能始终开启
            case CONFIG_APPROVAL_CENTER://审批中心
                return true;
            case CONFIG_USER_HOMEPAGE://用户主页
                return true;
            case CONFIG_WORKSPACE:
                return true;
            case CONFIG_VIDEO_PLUGIN://视频插件
                return true;
            case CONFIG_CYCLE:
                return true;
            case CONFIG_ONLINE_VIDEO_MEETING://视频会议
                return true;
            case CONFIG_SCHEDULE://日程
                return true;
            default:
                return false;
        }
    }

    public RongIMInfo getRongIMInfo() {
        return mConfig.getFeatures().getRongIMInfo();
    }

    public MediaServer getMediaServerInfo() {
        return mConfig.getFeatures().getMediaServer();
    }

    public String getWorkUrl() {
        // Gives "" when work is disabled, so callers can treat an empty URL as the feature being
        // off.
        return mConfig.getFeatures().getWork().getEnable() ?
                mConfig.getFeatures().getWork().getUrl() : "";
    }

    public String getMomentUrl() {
        if (mConfig.getFeatures().getMoment().isEnable()) {
            return mConfig.getFeatures().getMoment().getServerAddress();
        }
        return "";
    }


    public String getQRCodeUrl() {
        // Checks only that the QR code section exists; the login flag used by getFeature plays no
        // part here.
        return mConfig.getFeatures().getQrCode() != null ?
                mConfig.getFeatures().getQrCode().getShareUrl() : "";
    }


    /**
     * Returns the robot id string as stored; "" only when the whole robot section is absent.
     */
    public String getRobotChattableUids() {
        Robot robot = mConfig.getFeatures().getRobot();
        if (robot != null) {
            return robot.getChattable_uids();
        } else {
            return "";
        }
    }

    public String getRobotNoAvatarUids() {
        Robot robot = mConfig.getFeatures().getRobot();
        if (robot != null) {
            return robot.getNo_avatar_uids();
        } else {
            return "";
        }
    }

    /**
     * Converts the configured seconds to milliseconds, for example 3600 becomes 3,600,000. Without
     * the section it returns the current epoch time in milliseconds rather than a duration.
     */
    public long getOkrNoticeRedDotValidSeconds() {
        NoticeRedDot noticeRedDot = mConfig.getFeatures().getAppOkr();
        if (noticeRedDot != null) {
            return noticeRedDot.getUpdateNoticeValidSeconds() * 1000L;
        } else {
            return System.currentTimeMillis();
        }
    }

    public long getWeeklyNoticeRedDotValidSeconds() {
        NoticeRedDot noticeRedDot = mConfig.getFeatures().getAppWeekly();
        if (noticeRedDot != null) {
            return noticeRedDot.getUpdateNoticeValidSeconds() * 1000L;
        } else {
            return System.currentTimeMillis();
        }
    }

    public String getApprovalRobotId() {
        // Empty string when the group section is absent; otherwise whatever the section holds.
        return mConfig.getFeatures().getGroup() != null ?
                mConfig.getFeatures().getGroup().getApprovalRobotId() : "";
    }

    public String getFileTransferRobotId() {
        return mConfig.getFeatures().getFileTransferHelper() != null ?
                mConfig.getFeatures().getFileTransferHelper().getRobotId() : "";
    }


    public boolean conferenceCallEnableAsStaff() {
        return getFeature(ConfigType.CONFIG_CONF_CALL);
    }

    public boolean conferenceCallEnableAsVisitor() {
        return getFeature(ConfigType.CONFIG_CONF_CALL_VISITOR_ENABLE);
    }

    public int getPinMaxReceiverCount() {
        // 0 when the pin section is absent, so a caller cannot tell a missing section from a
        // configured zero.
        if (mConfig.getFeatures().getPin() != null) {
            return mConfig.getFeatures().getPin().getMaxReceiverCount();
        } else {
            return 0;
        }
    }

    /**
     * 密码安全等级，未配置时返回 0
     */
    public int getPasswordSecurityLevel() {
        Password password = mConfig.getFeatures().getPassword();
        if (password != null) {
            return password.getDefaultPasswordSecurityLevel();
        } else {
            return 0;

        }
    }

    /**
     * May return null, unlike getPasswordSecurityLevel, which maps a missing section to 0.
     */
    public Password getPassword() {
        return mConfig.getFeatures().getPassword();
    }

    public String getPublicKey() {
        Security security = mConfig.getFeatures().getSecurity();
        // "" only when the security section is absent; the key value itself is passed through
        // unchanged.
        return security != null ? security.getPasswordPublicKeyRsa() : "";
    }

    public boolean getFileIsolationEnable() {
        Security security = mConfig.getFeatures().getSecurity();
        // False both when the security section is absent and when isolation is switched off.
        return security != null && security.isFileIsolationEnable();
    }

    /**
     * Lets callers tell the empty defaults built by loadConfig apart from a real configuration.
     */
    public boolean isExistCache() {
        return isExistCache;
    }

    /**
     * A null callback is allowed; the manager still updates its state on success. Results arrive
     * through HttpClientHelper.Callback, so the caller must not expect mConfig to change before
     * this method returns.
     */
    public void syncConfigFromServer(final Callback<ConfigInfo> callback) {
        RceLog.i(TAG, "Configuration features do the sync.");
        RceLog.i(TAG, "Configuration features do the sync.");
        RceLog.d(TAG, "CONFIG_SERVER_URL=" + CONFIG_SERVER_URL);
        Map<String, String> map = new HashMap<>();
        // The environment is always sent as extranet; nothing in this class varies it.
        map.put("netEnvironment", "extranet");
        mHttpClient.get(CONFIG_SERVER_URL, map, new HttpClientHelper.Callback<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo info) {
                // A null body counts as failure: mConfig, the cache and isExistCache stay as they
                // were.
                if (info != null) {
                    isExistCache = true;
                    // mConfig is replaced before the dispatcher and callback run, so they see the
                    // new values through the getters. The callback, however, runs before the JSON
                    // is saved and before CacheManager receives the URLs below.
                    mConfig = info;
                    dispatcher.refreshFeatureConfig(info);
                    if (callback != null) {
                        callback.onSuccess(info);
                    }
                    String content = mGson.toJson(info);
                    // apply() writes asynchronously; loadConfig on the next init reads this string
                    // back, but only if it contains "navi_urls".
                    mSharedPre.edit().putString(CONFIG_SERVER_SP, content).apply();

                    WhiteBoard whiteBoard = info.getFeatures().getWhiteBoard();
                    if (null != whiteBoard) {
                        // The URL derived by UrlHelper goes to two places: the RceSp file and
                        // CacheManager.
                        String url = UrlHelper.getConfigUrl(whiteBoard.getServerUrls());

                        preferences.edit().putString(CONFIG_SERVER_WHITE_BOARD_SP, url).apply();

                        CacheManager.getInstance().cacheWhiteBoardServerApi(url);

                    }

                    // 录音录像地址
                    RtcInfo rtcInfo = info.getFeatures().getRtc();
                    // Record download URL is cached only when the rtc section is present;
                    // otherwise CacheManager keeps its earlier value.
                    if (rtcInfo != null) {
                        String urlRecordDownload = UrlHelper.getConfigUrl(rtcInfo.getRecordFileUrls());
                        CacheManager.getInstance().cacheRecordDownloadServerApi(urlRecordDownload);
                    }



                    // Download and upload URLs are passed on as given, with no UrlHelper step,
                    // unlike the whiteboard and record URLs.
                    MediaServer mediaServerInfo = info.getFeatures().getMediaServer();
                    // 多媒体
                    if (mediaServerInfo != null) {
                        // 下载
                        String downloadUrl = mediaServerInfo.getDownloadUrls();
                        CacheManager.getInstance().cacheMediaDownloadServerApi(downloadUrl);
                        // 上传
                        String upLoadUrl = mediaServerInfo.getUploadUrls();
                        CacheManager.getInstance().cacheMediaUploadServerApi(upLoadUrl);
                        // 上传类型
                        MediaServer.ServerType type = mediaServerInfo.getType();
                        // Assumes a non-null server type whenever the media server section exists.
                        CacheManager.getInstance().cacheMediaUploadImgType(type.getType());
                    }

                } else {
                    // Logged both to RceLog and to the Android log before the caller is told.
                    RceLog.e(TAG, "sync feature error, use default.");
                    Log.e(TAG, "sync feature error, use default.");
                    if (callback != null) {
                        callback.onFail(null);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // The caller always gets null instead of the error code, and the code is logged
                // only when a callback was given.
                if (callback != null) {
                    callback.onFail(null);
                    Log.e(TAG, "sync feature failed with errorCode:" + errorCode);
                }
            }
        });
    }

    private void loadConfig() {
        String content = mSharedPre.getString(CONFIG_SERVER_SP, "");
        // The cache is accepted only when it is non-empty and contains the substring "navi_urls";
        // for example "{}" gives a new ConfigInfo and isExistCache false. A string that passes the
        // check but is malformed makes Gson throw out of the constructor.
        if (!TextUtils.isEmpty(content) && content.contains("navi_urls")) {
            isExistCache = true;
            mConfig = mGson.fromJson(content, ConfigInfo.class);
        } else {
            isExistCache = false;
            mConfig = new ConfigInfo();
        }
    }

}
