/*
 * Holds the app's feature configuration as one ConfigInfo and answers feature-switch and setting
 * queries from it. On init it loads cached JSON from the TeamsShareDataManager store, falling back
 * to default SharedPreferences, then to a bundled asset. A config is accepted only if its
 * RongIMInfo has a non-empty navi server. syncConfigFromServer fetches a fresh copy over HTTP,
 * merges it into mConfig, passes it to the TaskDispatcher and saves it to both stores. Flags
 * guarded by pullLock allow one pull at a time, remember a failure and retry it when a
 * network-available EventBus event arrives.
 */
package io.rong.imkit.rcelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.env.EnvResolver;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.event.NetEvent;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.config.ConfigInfo;
import io.rong.imkit.rcelib.config.model.CustomerService;
import io.rong.imkit.rcelib.config.model.MediaServer;
import io.rong.imkit.rcelib.config.model.NoticeRedDot;
import io.rong.imkit.rcelib.config.model.Password;
import io.rong.imkit.rcelib.config.model.QfinApp;
import io.rong.imkit.rcelib.config.model.Robot;
import io.rong.imkit.rcelib.config.model.RongIMInfo;
import io.rong.imkit.rcelib.config.model.Security;
import io.rong.imkit.rcelib.net.HttpClientHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeatureConfigManager {
    /**
     * Tag used by the SLog and Log calls in this class.
     */
    public final static String TAG = "FeatureConfigManager";
    public static final String CONFIG_NET_TYPE = "";
    private static final String RCE_SP = "RceSp";
    /**
     * Relative path handed to mHttpClient.get for the full configuration pull.
     */
    private static final String CONFIG_SERVER_URL = "/configuration/all";
    /**
     * Key under which the serialized ConfigInfo JSON is stored, both in the TEAMS share-data store
     * and in the default SharedPreferences.
     */
    private static final String CONFIG_SERVER_SP = "SERVER_CONFIG";
    /**
     * Key for the wall-clock time in milliseconds of the last successful server sync; written here
     * but not read in this class.
     */
    private static final String CONFIG_SERVER_DURATION_SP = "SERVER_CONFIG_DURATION";
    private static final String CONFIG_SERVER_WHITE_BOARD_SP = "SERVER_CONFIG_WHITE_BOARD";

    /**
     * Created lazily by getInstance; a fresh instance has null fields until init runs, which is
     * why its creation is logged as an error.
     */
    private static FeatureConfigManager mInstance = null;

    /** 配置信息 */
    private ConfigInfo mConfig;

    /**
     * Default SharedPreferences, read only when the TEAMS store lacks the config key and written
     * on every successful sync as a second copy.
     */
    private SharedPreferences mSharedPre;

    /**
     * 标识配置是否存在缓存
     */
    private boolean isExistCache = false;


    /**
     * 获取实例
     */
    public static FeatureConfigManager getInstance() {
        if (mInstance == null) {
            SLog.e("Teams-Log", TAG, "Feature config manager not initial yet!");
            mInstance = new FeatureConfigManager();
        }
        return mInstance;
    }

    private HttpClientHelper mHttpClient;
    private Gson mGson;
    private TaskDispatcher dispatcher;

    /**
     * 初始化
     * @param ctx
     * @param client
     */
    public void init(final Context ctx, final HttpClientHelper client, TaskDispatcher taskDispatcher) {
        SLog.d("Teams-Log", TAG, "初始化--FeatureConfigManager#init()",true);
        // init must run before any getter, since nearly all of them dereference mConfig, which
        // stays null until loadConfig assigns it.
        mHttpClient = client;
        mSharedPre = PreferenceManager.getDefaultSharedPreferences(ctx);
        mGson = new Gson();

        dispatcher = taskDispatcher;
        /**
         * 应用启动时读取配置信息
         * 策略: 1.优先读取SP的数据，2.其次读取本地资源中的数据
         */
        loadConfig();
        // Registered after loading so that network-available events can retry a failed server
        // pull.
        registerNetworkRetry();
    }

    /**
     * True from the moment syncConfigFromServer claims the request until finishPull runs on
     * success or failure.
     */
    private boolean pullInFlight = false;
    /**
     * Outcome of the last finished pull; a network-available event starts a new pull only while
     * this is true.
     */
    private boolean lastPullFailed = false;
    /**
     * Set when the network comes back while a pull is still running; deliverFail consumes it to
     * start one more pull, and a successful pull clears it.
     */
    private boolean retryAfterFlight = false;
    private boolean eventBusRegistered = false;
    /**
     * Last non-null callback from a sync call made while a pull was already running; a later call
     * replaces an earlier one. When the running pull ends, this callback receives the result
     * instead of the caller that started the pull.
     */
    private Callback<ConfigInfo> pendingCallback;
    /**
     * Guards pullInFlight, lastPullFailed, retryAfterFlight and pendingCallback, which are touched
     * from the main thread and from HTTP callbacks.
     */
    private final Object pullLock = new Object();

    private void registerNetworkRetry(){
        // Guard so that calling init again does not register the same subscriber with EventBus a
        // second time.
        if (eventBusRegistered) {
            return;
        }
        // 仅注册一次
        EventBus.getDefault().register(this);
        eventBusRegistered = true;
    }

    /**
     * Delivered on the main thread. The lock is released before syncConfigFromServer is called,
     * and that method checks pullInFlight again under the lock, so a pull started in between is
     * not duplicated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkAbleEvent(NetEvent.NetworkAbleEvent event) {
        if (event == null || !event.isEnable()) {
            return;
        }
        synchronized (pullLock) {
            if (!lastPullFailed) {
                return;
            }
            if (pullInFlight) {
                retryAfterFlight = true;
                SLog.d("Teams-Log", TAG, "配置请求进行中，网络恢复后补拉",true);
                return;
            }
        }
        SLog.d("Teams-Log", TAG, "配置上次失败，网络恢复后再拉",true);
        syncConfigFromServer(null);
    }

    /**
     * 获取配置项的开关状态
     *
     * @return true 打开 false 关闭
     */
    public boolean getFeature(final ConfigType type) {
        // Reads switches straight from mConfig.getFeatures(). Several types return true without
        // consulting the config. CONFIG_FRIEND, CONFIG_AUDIO_PLUGIN and
        // CONFIG_SEND_MSGCODE_NEED_IMAGE_CODE have no case here, so they reach default and return
        // false.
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
                return true;
            case CONFIG_EMOTICON:
                return mConfig.getFeatures().getEmoticon().getEnable();
            case CONFIG_CONF_CALL:
                return mConfig.getFeatures().getCall().getStaffEnable();
            case CONFIG_CONF_CALL_VISITOR_ENABLE:
                return mConfig.getFeatures().getCall().getVisitorEnable();
            case CONFIG_SMS_ENABLE:
                return mConfig.getFeatures().getSms().getEnable();
            case CONFIG_PRIVACY:
                return mConfig.getFeatures().getPrivacy().isDisplayMobile();
            case CONFIG_WATER_MARK_ENABLE:
                return mConfig.getFeatures().getWaterMark().getEnable();
            case CONFIG_PUSH:
                return mConfig.getFeatures().getPush().isEnable();
            case CONFIG_QR_CODE:
                return mConfig.getFeatures().getQrCode().isLoginEnable();
            case CONFIG_REMOTE_CONTROL:
                return mConfig.getFeatures().getRemoteControl().getEnable();
            case CONFIG_AUDIO:
                return mConfig.getFeatures().getVoip().isAudioEnable();
            case CONFIG_VIDEO:
                return mConfig.getFeatures().getVoip().isVideoEnable();
            case CONFIG_LOCK_ACCOUNT:
                return mConfig.getFeatures().getLockAccount().isEnable();
            // 审批中心
            case CONFIG_APPROVAL_CENTER:
                return true;
            // 用户主页-电话会议
            case CONFIG_USER_HOMEPAGE:
                return true;
            case CONFIG_WORKSPACE:
                return true;

            case CONFIG_VIDEO_PLUGIN:
                return true;

            case CONFIG_CYCLE:
                return true;
            case CONFIG_ONLINE_VIDEO_MEETING:
                return true;

            case CONFIG_SCHEDULE:
                return true;
            // Customer service counts as enabled whenever its sub-object exists; there is no
            // separate enable flag.
            case CONFIG_CUSTOMER_SERVICE:
                //客服
                return mConfig.getFeatures().getCustomerService() == null ? false : true;
            default:
                // 若case未定义或者case值在configtype里面不存在，返回false
                return false;
        }
    }

    public RongIMInfo getRongIMInfo() {
        return mConfig.getFeatures().getRongIMInfo();
    }

    public MediaServer getMediaServerInfo() {
        return mConfig.getFeatures().getMediaServer();
    }

    public String getMomentUrl() {
        // Returns an empty string while the moment feature is off, even if a server address is
        // configured.
        if (mConfig.getFeatures().getMoment().isEnable()) {
            return mConfig.getFeatures().getMoment().getServerAddress();
        }
        return "";
    }

    public String getQRCodeUrl() {
      // Empty string when the QR code sub-object is absent; a present object may still return its
      // own null share URL.
      if(mConfig.getFeatures().getQrCode() != null) {
          return mConfig.getFeatures().getQrCode().getShareUrl();
      } else {
          return "";
      }
    }

    /**
     * 获取robot的可chat的uid
     *
     * @return
     */
    @Deprecated
    public String getRobotChattableUids() {
        Robot robot = mConfig.getFeatures().getRobot();
        if (robot != null) {
            return robot.getChattable_uids();
        }

        return "";
    }

    /**
     * 不需要设置头像的uid列表
     *
     * @return
     */
    @Deprecated
    public String getRobotNoAvatarUids() {
        Robot robot = mConfig.getFeatures().getRobot();
        if (robot != null) {
            return robot.getNo_avatar_uids();
        }

        return "";
    }


    /**
     * 设置或修改OKR工作总结 本地更新时间时长（单位：毫秒）
     *
     * @return
     */
    public long getOkrNoticeRedDotValidSeconds() {
        // Converts seconds to milliseconds with long arithmetic, e.g. 86400 seconds gives
        // 86,400,000 ms. Without the OKR sub-object it returns the current time in milliseconds
        // instead.
        NoticeRedDot noticeNoticeRedDot = mConfig.getFeatures().getAppOkr();
        if (noticeNoticeRedDot != null) {
            return noticeNoticeRedDot.getUpdateNoticeValidSeconds() * 1000L;
        }
        return System.currentTimeMillis();
    }

    /**
     * 设置或修改周报小秘书定期提醒 本地更新时间时长（单位：毫秒）
     *
     * @return
     */
    public long getWeeklyNoticeRedDotValidSeconds() {
        // Same conversion as the OKR variant, read from the weekly sub-object, with the same
        // current-time fallback.
        NoticeRedDot noticeRedDot = mConfig.getFeatures().getAppWeekly();
        if (noticeRedDot != null) {
            return noticeRedDot.getUpdateNoticeValidSeconds() * 1000L;
        }
        return System.currentTimeMillis();
    }

    public QfinApp getQfinApp() {
        // Null-safe on mConfig and features, unlike most getters here, and returns null when
        // either is missing.
        if (mConfig != null && mConfig.getFeatures() != null) {
            return mConfig.getFeatures().getQfinApp();
        }
        return null;
    }

    /**
     * @return 获取审批通知robotId
     */
    public String getApprovalRobotId() {
        if (mConfig != null && mConfig.getFeatures() != null && mConfig.getFeatures().getGroup() != null) {
            return mConfig.getFeatures().getGroup().getApprovalRobotId();
        }
        return "";
    }

    public String getFileTransferRobotId() {
        if (mConfig != null && mConfig.getFeatures() != null && mConfig.getFeatures().getFileTransferHelper() != null) {
            return mConfig.getFeatures().getFileTransferHelper().getRobotId();
        }
        return "";
    }

    /**
     * 被uid开启了待办助手
     * 这个两个uid是固定的
     *
     * @param uid uid
     * @return 是否已开启
     */
    public boolean isTodoRobotId(String uid) {
        // Compares against two fixed uids; because the literals are non-null, a null uid never
        // matches.
        return TextUtils.equals("Lrf8l2U2T6slKKBHuRzeHw", uid)
                || TextUtils.equals("MzfDNhdVSDgvrBFtYFOeBQ", uid);
    }

    /**
     * 被uid开启了会议通知助手
     *
     * @param uid uid
     * @return 是否已开启
     */
    public boolean isMeetingNoticeRobotId(String uid) {
        // Same fixed-pair comparison as isTodoRobotId, with a different pair of uids.
        return TextUtils.equals("bEEDPX2eRyAkRCyRsRdBdE", uid)
                || TextUtils.equals("Pr7uGtUoRKknKHzwIkRjyU", uid);
    }

    public boolean conferenceCallEnableAsStaff() {
        return getFeature(ConfigType.CONFIG_CONF_CALL);
    }

    public boolean conferenceCallEnableAsVisitor() {
        return getFeature(ConfigType.CONFIG_CONF_CALL_VISITOR_ENABLE);
    }

    public int getPinMaxReceiverCount() {
        // Returns 0 when the pin sub-object is absent.
        if(mConfig.getFeatures().getPin() != null) {
            return mConfig.getFeatures().getPin().getMaxReceiverCount();
        }
        return 0;
    }

    /**
     * 获取客服配置
     * @return
     */
    public CustomerService getCustomerService(){
        // Returns null, not an empty object, when the config, features or customer service entry
        // is missing.
        if (mConfig!=null&&mConfig.getFeatures()!=null&&mConfig.getFeatures().getCustomerService()!=null){
            return mConfig.getFeatures().getCustomerService();
        }

        return null;
    }

    public int getPasswordSecurityLevel() {
        Password passwordInfo = mConfig.getFeatures().getPassword();
        // Returns level 0 when no password sub-object is configured.
        if (passwordInfo != null) {
            return passwordInfo.getDefaultPasswordSecurityLevel();
        }
        return 0;
    }

    public Password getPassword(){
        return mConfig.getFeatures().getPassword();
    }

    public String getPublicKey(){
        Security security = mConfig.getFeatures().getSecurity();
        // Returns an empty string when the security sub-object is missing.
        if (security != null) {
            return security.getPasswordPublicKeyRsa();
        }
        return "";
    }

    /**
     * 获取文件隔离功能的开关状态
     * @return true:开启，false:关闭。
     */
    public boolean getFileIsolationEnable(){
        Security security = mConfig.getFeatures().getSecurity();
        // Off whenever the security sub-object is missing.
        return security != null && security.isFileIsolationEnable();
    }

    /**
     * 读取磁盘中的配置信息
     */
    private void loadConfig() {
        // Tries the saved copy first, then the bundled asset, and stops at the first usable one.
        // If neither passes isUsable, mConfig becomes an empty ConfigInfo and isExistCache stays
        // false, so callers can use isExistCache to wait for a server sync.
        try {
            SLog.d("Teams-Log", TAG, "初始化--FeatureConfigManager#loadConfig()获取ConfigInfo配置数据",true);
            ConfigInfo diskConfig = parseConfig(readDiskConfigJson());
            if (isUsable(diskConfig)) {
                mConfig = diskConfig;
                isExistCache = true;
                SLog.d("Teams-Log", TAG, "配置来源=磁盘缓存",true);
                return;
            }

            ConfigInfo bundledConfig = parseConfig(getConfigJsonFromFile());
            if (isUsable(bundledConfig)) {
                mConfig = bundledConfig;
                isExistCache = true;
                SLog.d("Teams-Log", TAG, "配置来源=包内JSON",true);
                return;
            }

            isExistCache = false;
            mConfig = new ConfigInfo();
            SLog.e("Teams-Log", TAG, "磁盘和包内配置都不可用，开屏等待网络",true);
        } catch (Exception e) {
            isExistCache = false;
            // An exception keeps a config that is already assigned and installs an empty one only
            // when none exists, so the getters still have an object to read.
            if (mConfig == null) {
                mConfig = new ConfigInfo();
            }
            SLog.e("Teams-Log", TAG, "loadConfig异常", e);
        }
    }

    private String readDiskConfigJson() {
        // Prefers the TEAMS store. When the key is missing there, the SharedPreferences value is
        // copied into it, even if empty, so later reads find the key in the TEAMS store.
        if (SPUtil.isContainKeyForMMKV(CONFIG_SERVER_SP, ShareData.TEAMS)) {
            return TeamsShareDataManager.getInstance().getString(CONFIG_SERVER_SP, "",ShareData.TEAMS);
        }

        String fallback = mSharedPre.getString(CONFIG_SERVER_SP, "");
        TeamsShareDataManager.getInstance().put(CONFIG_SERVER_SP, fallback, ShareData.TEAMS);
        return fallback;
    }

    private ConfigInfo parseConfig(String json) {
        // Null or empty input and malformed JSON both yield null, so callers only need isUsable to
        // reject bad input.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return mGson.fromJson(json, ConfigInfo.class);
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "配置JSON解析失败", e);
            return null;
        }
    }

    private boolean isUsable(ConfigInfo config) {
        // The only acceptance rule: features must exist and RongIMInfo must have a non-empty navi
        // server. No other field is checked.
        if (config == null || config.getFeatures() == null) {
            return false;
        }
        RongIMInfo rongIMInfo = config.getFeatures().getRongIMInfo();
        return rongIMInfo != null && !TextUtils.isEmpty(rongIMInfo.getNaviServer());
    }

    /**
     * 从服务端同步配置信息。
     *
     */
    public void syncConfigFromServer(final Callback<ConfigInfo> callback) {
        // Claims the single in-flight slot under the lock. A call made while a pull is running
        // sends nothing; its non-null callback is parked in pendingCallback, and a null callback
        // leaves any parked one in place.
        synchronized (pullLock) {
            if (pullInFlight) {
                if (callback != null) {
                    pendingCallback = callback;
                }
                SLog.d("Teams-Log", TAG, "配置请求进行中，不重复发",true);
                return;
            }
            pullInFlight = true;
        }

        SLog.i("Teams-Log", TAG, "Configuration features do the sync.");
        SLog.d("Teams-Log",TAG,"CONFIG_SERVER_URL=" + CONFIG_SERVER_URL);

        Map<String, String> params = new HashMap<>();
        // Always requests the extranet environment. packageType is added only when the brand check
        // on the application returns true.
        params.put("netEnvironment", "extranet");

        if(Brand.isQteams(BaseApplication.application)){
            params.put("packageType", "qteams");
        }

        mHttpClient.get(CONFIG_SERVER_URL, params, new Callback<ConfigInfo>() {
            @Override
            public void onSuccess(final ConfigInfo objects) {
                // A response that fails isUsable is handled like a network failure, so mConfig and
                // both saved copies keep their previous contents.
                if (!isUsable(objects)) {
                    SLog.e("Teams-Log", TAG, "sync feature error, use local.");
                    Log.e(TAG, "sync feature error, use local.");
                    deliverFail(callback, null);
                    return;
                }
                isExistCache = true;
                // Copies only features, expire and version into the existing mConfig; any other
                // fields keep their earlier values.
                mConfig.setFeatures(objects.getFeatures());
                mConfig.setExpire(objects.getExpire());
                mConfig.setVersion(objects.getVersion());

                dispatcher.refreshFeatureConfig(objects);

                final String str = mGson.toJson(objects);

                if (ServerAddressManager.getInstance().getServerAddress().isDebug()){
                    SLog.d("Teams-Log", "CONFIG_SERVER_URL: ConfigInfo", str);
                }

                // Saves the same JSON to both stores, so readDiskConfigJson finds it whichever
                // store it checks.
                TeamsShareDataManager.getInstance().put(CONFIG_SERVER_SP, str, ShareData.TEAMS);

                /*保留原始实现，作为保底方案*/
                mSharedPre.edit().putString(CONFIG_SERVER_SP, str).apply();
                mSharedPre.edit().putLong(CONFIG_SERVER_DURATION_SP, System.currentTimeMillis()).apply();
                // The slot is released before any callback runs, so a callback that starts another
                // sync is not turned away as a duplicate.
                finishPull(false);
                // When a parked callback exists it replaces the starting caller's callback, and
                // the starting caller is not notified.
                Callback<ConfigInfo> cb = callback;
                Callback<ConfigInfo> pending = takePending();
                if (pending != null) {
                    cb = pending;
                }
                if (cb != null) {
                    cb.onSuccess(objects);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                Log.e(TAG, "sync feature failed with errorCode:" + errorCode);
                deliverFail(callback, errorCode);
            }
        });
    }

    private void deliverFail(Callback<ConfigInfo> callback, RceErrorCode errorCode) {
        // Marks the pull failed, so a later network-available event retries it. The parked
        // callback takes priority over the caller's callback in the same way as on success.
        finishPull(true);
        Callback<ConfigInfo> cb = callback;
        Callback<ConfigInfo> pending = takePending();
        if (pending != null) {
            cb = pending;
        }
        if (cb != null) {
            cb.onFail(errorCode);
        }
        boolean shouldRetry;
        // The retry flag is read and cleared under the lock, so the retry runs once. It starts
        // after the failure callback, when the slot is already free.
        synchronized (pullLock) {
            shouldRetry = retryAfterFlight;
            retryAfterFlight = false;
        }
        if (shouldRetry) {
            syncConfigFromServer(null);
        }
    }

    private void finishPull(boolean failed) {
        synchronized (pullLock) {
            // A success also clears retryAfterFlight, because a network recovery during a pull
            // that then succeeds needs no extra pull.
            pullInFlight = false;
            lastPullFailed = failed;
            if (!failed) {
                retryAfterFlight = false;
            }
        }
    }

    private Callback<ConfigInfo> takePending() {
        synchronized (pullLock) {
            // Read-and-clear under the lock, so one parked callback is handed out only once.
            Callback<ConfigInfo> pending = pendingCallback;
            pendingCallback = null;
            return pending;
        }
    }

    private String getConfigJsonFromFile() {
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            // 从assets 目录下读取
            String fileName;

            // Picks configall_release.json in the production environment and configall_debug.json
            // otherwise.
            if(EnvResolver.isProdEnv()) {
                fileName = "_release";
            } else {
                fileName = "_debug";
            }

            SLog.i(TAG, "getConfigJsonFromFile", fileName);

            bufferedReader = new BufferedReader(
                    new InputStreamReader(BaseApplication.application.getAssets().open("configall" + fileName + ".json")));

            String line;

            // readLine drops line breaks, so the lines are joined without separators; JSON
            // whitespace is not significant, so parsing is unaffected.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }

        } catch (IOException e) {
            // On a read error the text gathered so far is returned, possibly empty; parseConfig
            // and isUsable then reject it.
            SLog.e("Teams-Log", TAG, "getJson", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    SLog.e("Teams-Log", TAG, "getJson", ex);
                }
            }
        }
        return builder.toString();
    }


    /**
     * True after a usable config came from disk, the bundled asset or a successful server sync;
     * false when loadConfig fell back to an empty ConfigInfo.
     */
    public boolean isExistCache() {
        return isExistCache;
    }

    /**
     * Each constant carries a fixed integer exposed through getValue. getFeature switches on the
     * constants themselves, not on these values.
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

        // 审批中心
        CONFIG_APPROVAL_CENTER(22),

        // 用户主页——电话会议
        CONFIG_USER_HOMEPAGE(23),

        CONFIG_WORKSPACE(24),

        CONFIG_AUDIO_PLUGIN(25),
        CONFIG_VIDEO_PLUGIN(26),

        CONFIG_CYCLE(27),
        CONFIG_SCHEDULE(28),
        CONFIG_ONLINE_VIDEO_MEETING(29),
        CONFIG_SEND_MSGCODE_NEED_IMAGE_CODE(30),
        CONFIG_CUSTOMER_SERVICE(31);
        int value = 0;

        ConfigType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
