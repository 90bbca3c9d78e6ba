/*
 * Wires the app into the QHStatAgent analytics and LDSdk device-id libraries through one
 * process-wide singleton, and sends every custom analytics event through a single onEvent path.
 * initQHRadar must run first: it keeps the Application, picks a decrypted app key by whether the
 * server address is debug, configures and starts both SDKs, then requests the OAID. Each typed
 * report method builds a HashMap of its own attributes and hands it to onEvent. onEvent drops the
 * event until init has run, merges in common version, device and user fields, and forwards the
 * map. Version and user values come from setters and are read again on every event.
 */
package cn.rongcloud.radar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.sp.EncryptManager;
import cn.rongcloud.common.util.DeviceUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.utils.GsonUtil;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.DeviceIdInfo;
import com.qihoo360.ld.sdk.LDConfig;
import com.qihoo360.ld.sdk.LDSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RadarUtils {

    /**
     * Instance field, but it serves only as the tag for Log and SLog output.
     */
    private final String TAG = "RadarUtils";

    /**
     * Stored by initQHRadar and used as the context for QHStatAgent in onEvent and setUserId; it
     * stays null until init runs.
     */
    private Application mAppContext;

    /**
     * Set through setUserId, or filled from CacheManager by customEventAttrsMap when empty; once
     * it is non-empty it is not fetched from the cache again.
     */
    private String userId;

    private String appVersionName;

    private String appVersionCode;

    /**
     * Set true in both branches of initQHRadar. setSafeModel, onEvent, onPageStarted, onPageEnd
     * and the two-argument onMeetingDurationEvent return silently while it is false, so events
     * sent before init are dropped, not queued.
     */
    private boolean isInit;

    private RadarUtils() {
    }

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class initialization makes that creation thread-safe without locks.
     */
    private static class SingletonHolder {
        static RadarUtils sInstance = new RadarUtils();
    }

    public static RadarUtils getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Only the resumed and paused callbacks do anything: each activity's visible span becomes one
     * page, named by its local class name.
     */
    private void registerActivityLifecycleCallbacks(Application mAppContext) {
        if (mAppContext == null) return;
        mAppContext.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // onResume and onPageStart are paired here, and onPause and onPageEnd in
                // onActivityPaused, with the same page name, so each start has a matching end.
                QHStatAgent.onResume(activity);
                QHStatAgent.onPageStart(activity, activity.getLocalClassName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                QHStatAgent.onPause(activity);
                QHStatAgent.onPageEnd(activity, activity.getLocalClassName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Must run before the other methods report anything, since it sets mAppContext and isInit; it
     * finishes by requesting the OAID.
     */
    public void initQHRadar(Application mAppContext) {
        this.mAppContext = mAppContext;
        String QHDebugAppKey = "VdpzzO2uEi8VaxWhMhcqF2ZEvyFTGFCpr67gxFu8HhFM3TaHcjdKR7sc7SihaRAU.sXfDuqh2acc4l15QSwo++Q==";
        String QHReleaseAppKey = "Ya8VGsKlB7WOa9b910AGNen65OHeL+LyyfDVkDkd/m7V+1HwZBQXJ+r4nbXdTOVG.chZG80Evp5vR6Fi4vWmEKg==";
        // Both stored keys are decrypted up front with the same second argument, although only one
        // of them is used below.
        String decryptDebugKey = EncryptManager.getInstance().decrypt(QHDebugAppKey, "QFIN");
        String decryptReleaseKey = EncryptManager.getInstance().decrypt(QHReleaseAppKey, "QFIN");
        Log.d(TAG, "resumeApp:QHDebugAppKey: " + QHDebugAppKey);
        Log.d(TAG, "resumeApp:QHReleaseAppKey: " + QHReleaseAppKey);
        // Debug servers get the debug key with SDK logging on; any other server gets the release
        // key with logging off. LDSdk and QHConfig always receive the same key within a branch.
        if (ServerAddressManager.getInstance().getServerAddress().isDebug()) { // 测试服
            isInit = true;
            LDSdk.init(mAppContext, new LDConfig().setAppkey(decryptDebugKey).disableAndroidIdInSafeMode());
            QHConfig.setAppkey(mAppContext, decryptDebugKey);
            QHStatAgent.setLoggingEnabled(true);

        } else { // 正式服
            isInit = true;
            LDSdk.init(mAppContext, new LDConfig().setAppkey(decryptReleaseKey).disableAndroidIdInSafeMode());
            QHConfig.setAppkey(mAppContext, decryptReleaseKey);
            QHStatAgent.setLoggingEnabled(false);
        }

        // These settings apply whichever key was chosen; safe mode starts on by default, and
        // setSafeModel can switch it later.
        QHConfig.setFileNameUseAppkey(true);
        QHConfig.openAutoCollectNativeCrash();
        QHConfig.setDefaultSafeModel(mAppContext, true);
        // 禁用启动监测
        QHConfig.disableAdverActive();

        // All QHConfig settings are made before this call, so keep any new configuration above it.
        QHStatAgent.init(mAppContext);
        QHStatAgent.onError(mAppContext);
        QHStatAgent.registerActivity(mAppContext);
        // Called after LDSdk.init so the OAID request goes to an initialized SDK with the chosen
        // key.
        initOAID();
    }

    /**
     * The result arrives through an asynchronous callback, so the cache may still be empty right
     * after this returns; a null info is ignored.
     */
    public void initOAID() {
        LDSdk.getOAID(new DeviceIdCallback() {
            @Override
            public void onValue(DeviceIdInfo info) {
                if (null == info) return;
                try {
                    String oaidValue;
                    if (info.isSupported()) {
                        oaidValue = info.getOAID();
                        // The value is cached only if no OAID is cached yet, so the first stored
                        // value wins, but the OAID is reported on every call.
                        if (TextUtils.isEmpty(CacheManager.getInstance().getOaid())) {
                            CacheManager.getInstance().cacheOaid(oaidValue);
                        }
                        EsReportUtils.getInstance().reportOAID(oaidValue);
                    } else {
                        // Without OAID support the Android ID is used instead. The report carries
                        // a Chinese prefix saying the device cannot supply an OAID, and caching
                        // follows the same first-value-wins rule.
                        oaidValue = DeviceUtil.getInstance().getAndroidID(BaseApplication.getContext());
                        EsReportUtils.getInstance().reportOAID("该设备不支持获取OAID，使用ANDROIDID代替：" + oaidValue);
                        if (TextUtils.isEmpty(CacheManager.getInstance().getOaid())) {
                            CacheManager.getInstance().cacheOaid(oaidValue);
                        }
                    }
                    SLog.d("Teams-Log", TAG, "oaid.supported: " + info.isSupported());
                    SLog.d("Teams-Log", TAG, "deviceId: " + oaidValue);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置安全模式
     *
     * @param mContext context
     * @param isSafe   是否开启安全模式
     */
    public void setSafeModel(Context mContext, boolean isSafe) {
        // Does nothing before initQHRadar, so an early call does not reach QHConfig.
        if (!isInit) return;
        QHConfig.setSafeModel(mContext, isSafe);
    }

    /**
     * 自定义事件
     *
     * @param eventName 事件名
     * @param map       事件对应参数
     */
    public void onEvent(String eventName, Map<String, Object> map) {
        if (!isInit) return;
        if (ServerAddressManager.getInstance().getServerAddress().isDebug() && map != null) {
            for (Object key : map.keySet()) {
                Objects.toString(key);
                Objects.toString(map.get(key));
            }
        }
        // Must be reassigned: for a null map a new one is returned, otherwise the caller's map is
        // filled in place. For example, onEvent("x") sends a map holding only the common fields.
        map = customEventAttrsMap(map);
        Log.d(TAG, "自定义事件 onEvent: " + GsonUtil.getInstance().objToJson(map));
        QHStatAgent.onEvent(mAppContext, eventName, map);
    }

    /**
     * 不带参数的自定义事件
     *
     * @param eventName event name
     */
    public void onEvent(String eventName) {
        // Sends only the common fields added by customEventAttrsMap.
        onEvent(eventName, null);
    }

    /**
     * Scheme 点击
     *
     * @param eventName event name
     * @param schemeUrl scheme url
     */
    public void onSchemeEvent(String eventName, String schemeUrl) {
        // The typed report methods below each build a fresh HashMap with fixed attribute keys and
        // delegate to onEvent, which applies the init check and adds the common fields.
        Map<String, Object> map = new HashMap<>();
        map.put("schemeUrl", schemeUrl);
        onEvent(eventName, map);
    }

    /**
     * 多媒体类型点击
     *
     * @param eventName event name
     * @param type      type
     */
    public void onMediaTypeEvent(String eventName, String type) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        onEvent(eventName, map);
    }

    /**
     * 小程序点击
     *
     * @param appName appName
     */
    public void onRobotAppEvent(String appName) {
        Map<String, Object> map = new HashMap<>();
        map.put("appName", appName);
        // The event name is fixed here, unlike the other wrappers, which take it from the caller.
        onEvent("click_open_robot_app", map);
    }

    /**
     * 语音、视频通话上报
     *
     * @param eventName    event name
     * @param type         callType
     * @param fromUserId   fromUserId
     * @param targetUserId targetUserId
     * @param duration     duration
     */
    public void onCallDurationEvent(String eventName, String type, String fromUserId, String targetUserId, String duration) {
        // All four values are passed as strings, so duration is reported as text, not as a number.
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("fromUserId", fromUserId);
        map.put("targetUserId", targetUserId);
        map.put("duration", duration);
        onEvent(eventName, map);
    }

    /**
     * 2.0 扩展统计属性
     *
     * @param eventName event name
     */
    public void onEventVersion2(String eventName, String targetUserId, String element) {
        Map<String, Object> map = new HashMap<>();
        map.put("targetUserId", targetUserId);
        map.put("element", element);
        onEvent(eventName, map);
    }

    /**
     * 会议时长上报
     *
     * @param eventName      event name
     * @param duration       duration
     * @param meetingId      meetingId
     * @param meetingSubject meetingSubject
     */
    public void onMeetingDurationEvent(String eventName, String duration, String meetingId, String meetingSubject) {
        Map<String, Object> map = new HashMap<>();
        map.put("duration", duration);
        map.put("meetingId", meetingId);
        map.put("meetingSubject", meetingSubject);
        onEvent(eventName, map);
    }

    /**
     * 自定义错误事件上报
     * @param eventName 事件的名称
     * @param type 错误类的名称
     * @param reason 推测可能的原因
     */
    public void onErrorResonEvent(String eventName, String type, String reason) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("reason", reason);
        onEvent(eventName, map);
    }

    /**
     * 自定义Search界面打开事件
     * @param eventName 事件的名称
     * @param type 打开页面名称
     * @param keyword 搜索字段
     */
    public void onSearchEvent(String eventName, String type, String keyword) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("keyword", keyword);
        onEvent(eventName, map);
    }
    /**
     * 自定义发送、转发消息事件
     * @param eventName 事件的名称
     * @param type 事件类型
     * @param titleName 会话窗口名称
     */
    public void onMessageEvent(String eventName, String type, String titleName) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("titleName", titleName);
        onEvent(eventName, map);
    }

    /**
     * Reports only the conversation title alongside the common fields.
     */
    public void onVoiceMessageToTextEvent(String eventName, String titleName) {
        Map<String, Object> map = new HashMap<>();
        map.put("titleName", titleName);
        onEvent(eventName, map);
    }

    /**
     * 快捷入口点击上报，bizScenarioType 能转为数字时按数字上报
     */
    public void onQuickEntranceEvent(String eventName, String bizScenarioType, String scenarioName) {
        // The key is absent when bizScenarioType is null or empty. "12" becomes the Integer 12;
        // "abc" makes parseInt throw before the put, so the catch stores the raw string "abc".
        Map<String, Object> map = new HashMap<>();
        Log.d(TAG, "onQuickEntranceEvent: bizScenarioType:" + bizScenarioType);
        try {
            if (!TextUtils.isEmpty(bizScenarioType)) {
                map.put("bizScenarioType", Integer.parseInt(bizScenarioType));
            }
        } catch (NumberFormatException e) {
            map.put("bizScenarioType", bizScenarioType);
        }
        map.put("scenarioName", scenarioName);
        Log.d(TAG, "onQuickEntranceEvent: bizScenarioType22:" + GsonUtil.getInstance().objToJson(map));
        onEvent(eventName, map);
    }

    public void onInnerEmotionEvent(String eventName, int themeId, int emotionId, String emotionName) {
        Map<String, Object> map = new HashMap<>();
        // The int ids are autoboxed to Integer, so they reach the SDK as numbers.
        map.put("themeId", themeId);
        map.put("emotionId", emotionId);
        map.put("emotionName", emotionName);
        onEvent(eventName, map);
    }

    /**
     * 应用入口上报
     */
    public void onAppEntryEvent(String eventName, String userName, String appName) {
        Map<String, Object> map = new HashMap<>();
        map.put("userName", userName);
        map.put("appName", appName);
        onEvent(eventName, map);
    }

    /**
     * 变更个人状态上报
     *
     * @param statusTitle          个人状态主题
     * @param timeTypeValue        限制时间
     * @param overDuration         限制时间到期
     * @param containsAutoReply    是否包含自动回复
     */
    public void onPersonalStatusChangeEvent(String statusTitle, String timeTypeValue, String overDuration, boolean containsAutoReply) {
        Map<String, Object> map = new HashMap<>();
        map.put("statusTitle", statusTitle);
        map.put("timeTypeValue", timeTypeValue);
        map.put("overDuration", overDuration);
        // The boolean is turned into the string "true" or "false".
        map.put("containsAutoReply", containsAutoReply + "");
        // Fixed event name, used exactly as spelled.
        onEvent("report_persional_status_change", map);
    }

    /**
     * 公众服务事件上报，只上报非空的 articleId、commentId
     */
    public void onPublicServiceEvent(String eventName, String articleId, String commentId) {
        // Empty or null ids are skipped, so the map may end up empty; the event is still sent with
        // the common fields.
        Map<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(articleId)) {
            map.put("articleId", articleId);
        }
        if (!TextUtils.isEmpty(commentId)) {
            map.put("commentId", commentId);
        }
        onEvent(eventName, map);
    }

    /**
     * 文件上传-上报
     */
    public void onFileUploadEvent(FileUploadEventInfo info) {
        // The whole body is inside the try, so a null info throws on the first field access, gets
        // logged, and no event is sent.
        try {
            Map<String, Object> map = new HashMap<>();
            if (!TextUtils.isEmpty(info.fileName)) {
                map.put("fileName", info.fileName);
            }
            if (!TextUtils.isEmpty(info.fileSize)) {
                map.put("fileSize", info.fileSize);
            }
            if (!TextUtils.isEmpty(info.localFilePath)) {
                map.put("localFilePath", info.localFilePath);
            }
            if (!TextUtils.isEmpty(info.objectName)) {
                map.put("objectName", info.objectName);
            }
            if (!TextUtils.isEmpty(info.conversationType)) {
                map.put("conversationType", info.conversationType);
            }
            if (!TextUtils.isEmpty(info.targetId)) {
                map.put("targetId", info.targetId);
            }
            if (!TextUtils.isEmpty(info.result)) {
                map.put("result", info.result);
            }
            if (!TextUtils.isEmpty(info.errorMessage)) {
                map.put("result", info.errorMessage);
            }
            // Fixed event name; only non-empty fields from info are included.
            onEvent("report_file_upload", map);
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "onFileUploadEvent 参数错误");
            e.printStackTrace();
        }
    }

    /**
     * 文件下载-上报
     */
    public void onFileDownloadEvent(FileDownloadEventInfo info) {
        // Same pattern as onFileUploadEvent, but with senderUserId and without localFilePath.
        try {
            Map<String, Object> map = new HashMap<>();
            if (!TextUtils.isEmpty(info.fileName)) {
                map.put("fileName", info.fileName);
            }
            if (!TextUtils.isEmpty(info.fileSize)) {
                map.put("fileSize", info.fileSize);
            }
            if (!TextUtils.isEmpty(info.objectName)) {
                map.put("objectName", info.objectName);
            }
            if (!TextUtils.isEmpty(info.conversationType)) {
                map.put("conversationType", info.conversationType);
            }
            if (!TextUtils.isEmpty(info.targetId)) {
                map.put("targetId", info.targetId);
            }
            if (!TextUtils.isEmpty(info.senderUserId)) {
                map.put("senderUserId", info.senderUserId);
            }
            if (!TextUtils.isEmpty(info.result)) {
                map.put("result", info.result);
            }
            if (!TextUtils.isEmpty(info.errorMessage)) {
                map.put("result", info.errorMessage);
            }
            onEvent("report_file_download", map);
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "onFileDownloadEvent 参数错误");
            e.printStackTrace();
        }
    }


    /**
     * PageStart
     *
     * @param fragment fragment
     */
    public void onPageStarted(Fragment fragment) {
        // The page name is the fragment's simple class name, so onPageEnd must be called with the
        // same fragment class for the pair to match.
        if (!isInit) return;
        QHStatAgent.onPageStart(fragment.getContext(), fragment.getClass().getSimpleName());

    }

    /**
     * PageEnd
     *
     * @param fragment fragment
     */
    public void onPageEnd(Fragment fragment) {
        if (!isInit) return;
        QHStatAgent.onPageEnd(fragment.getContext(), fragment.getClass().getSimpleName());

    }

    /**
     * 不带参数的事件上报
     *
     * @param application application
     * @param eventName   event name
     */
    public void onMeetingDurationEvent(Application application, String eventName) {
        // Calls QHStatAgent directly with the given Application, bypassing customEventAttrsMap, so
        // no common fields or attributes are attached.
        if (!isInit) return;
        QHStatAgent.onEvent(application, eventName);
    }

    /**
     * 每个事件上传默认添加的公共参数
     *
     * @param map map
     * @return 添加公共参数后的 map
     */
    private Map customEventAttrsMap(Map map) {
        // Common fields are put last, so a caller key with the same name, such as userId, is
        // overwritten. appVersionName and appVersionCode stay null until their setters are called.
        map = (map == null) ? new HashMap<>() : map;
        map.put("appVersionName", appVersionName);
        map.put("appVersionCode", appVersionCode);
        map.put("deviceType", "ANDROID");
        map.put("model", Build.MODEL);
        // SDK_INT is an int, so sdkVersion is sent as a number while the other common fields are
        // strings.
        map.put("sdkVersion", Build.VERSION.SDK_INT);
        // Lazy fill from the cached account: if that also yields null, "" is sent and the cache is
        // tried again on the next event.
        if (TextUtils.isEmpty(userId)) {
            userId = CacheManager.getInstance().getCacheGetWayDomainAccount();
        }
        map.put("userId", userId == null ? "" : userId);
        return map;
    }

    /**
     * Updates both the field read by customEventAttrsMap and the SDK's own user id, using the
     * context stored by initQHRadar.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        QHStatAgent.setUserId(mAppContext, userId);
    }

    /**
     * No SDK call is made; the value takes effect on the next event through customEventAttrsMap.
     */
    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    /**
     * Like setAppVersionCode, it is read only when the next event's common fields are built.
     */
    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }
}
