/*
 * Builds analytics events and posts them asynchronously to a remote statistics endpoint. Each
 * public method fills a fresh map with a reportType and its event fields, then hands it to the
 * private report. That method adds user, app, environment and device fields, wraps the map under
 * the key "msg", and enqueues it through a Retrofit service when network is available. The target
 * URL is picked per call from the configured base server. Only the usage-time method passes a
 * callback; every other report is fire-and-forget, with its outcome only logged.
 */
package cn.rongcloud.esreport;

import android.text.TextUtils;

import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.env.EnvResolver;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.RetrofitClientNoSSL;
import cn.rongcloud.common.net.service.IUserService;
import cn.rongcloud.common.util.DeviceUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.ServerSettingAddress;
import cn.rongcloud.utils.GsonUtil;

import com.xuexiang.xutil.net.NetworkUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EsReportUtils {
    public static final String ES_REPORT_TEST_URL = "https://weblogs-test.example/stat";
    public static final String ES_REPORT_URL = "https://report.example/stat/client";
    public static final String TAG = EsReportUtils.class.getSimpleName();
    /**
     * Built once when the singleton is created; every report call reuses this service to enqueue
     * its request.
     */
    private final IUserService iUserService = RetrofitClientNoSSL.newInstance().createService(IUserService.class);

    /**
     * Holder idiom: the JVM initializes this class, and so creates the instance, only on the first
     * getInstance call, and class initialization runs once even with concurrent callers.
     */
    static class INSTANCE {
        static EsReportUtils sIns = new EsReportUtils();
    }

    private EsReportUtils() {
    }

    public static EsReportUtils getInstance() {
        return INSTANCE.sIns;
    }

    /**
     * Generic slots carry the event data: s0 the error text, s1 the failing URL, b0 whether an
     * error page was shown.
     */
    public void reportWebViewLoadError(String url, String errorMsg, boolean showErrorPage) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "webViewLoadError");
        params.put("s0", errorMsg);
        params.put("s1", url);
        params.put("b0", showErrorPage);
        report("msg", params);
    }

    public void reportAppStart(String currentPage) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "appMainStart");
        params.put("currentPage", currentPage);
        report("msg", params);
    }

    public void reportIMConnectStateError(String message) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "IMConnectStateError");
        params.put("s0", message);
        report("msg", params);
    }

    /**
     * 上报OAID
     */
    public void reportOAID(String oaid) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "oaid");
        params.put("s0", oaid);
        report("msg", params);
    }

    /**
     * 上报查询通讯录路径
     *
     * @param contactInfo 查询的数据信息
     */
    public void reportContactPath(String contactInfo) {
        // Contact lookups and profile views share the toId field; only reportType tells them
        // apart.
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "view_organization");
        params.put("toId", contactInfo);
        report("msg", params);
    }

    /**
     * 上报详情信息
     *
     * @param contactInfo 查询的数据信息
     */
    public void reportUserDetails(String contactInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "view_personal_profile");
        params.put("toId", contactInfo);
        report("msg", params);
    }

    /**
     * 上报截屏事件
     */
    public void reportScreenshot(String contactInfo, String currentPage) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "screenshot");
        params.put("currentPage", currentPage);
        params.put("toId", contactInfo);
        report("msg", params);
    }

    /**
     * 上报搜索结果点击
     *
     * @param chatType 会话类型
     * @param toId     会话Id
     * @param keyword  搜索内容
     */
    public void reportSearchResultClick(String chatType, String toId, String keyword) {
        // The click event sends the same cType and searchContent fields as the keyword report,
        // plus toId.
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "g_search_action");
        params.put("cType", chatType);
        params.put("searchContent", keyword);
        params.put("toId", toId);
        report("msg", params);
    }

    /**
     * 上报搜索中心搜索内容
     *
     * @param chatType 会话类型
     * @param keyword  搜索内容
     */
    public void reportSearchCenterKeyword(String chatType, String keyword) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "g_search_content");
        params.put("cType", chatType);
        params.put("searchContent", keyword);
        report("msg", params);
    }

    /**
     * 打开文件
     *
     * @param fileName 文件名
     */
    public void reportOpenFile(String fileName) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "open_file");
        params.put("s0", fileName);
        report("msg", params);
    }

    /**
     * 消息上报
     *
     * @param fileReportInfo 上报文件消息
     */
    public void reportSendFileMessage(FileReportInfo fileReportInfo) {
        // A null argument throws here before anything is sent. Name, file type and hash become an
        // empty string when null or empty; the other getters pass through unchanged, so they can
        // put null values into the payload.
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "trans_file");
        params.put("cType", fileReportInfo.getOperateType());
        params.put("name", TextUtils.isEmpty(fileReportInfo.getFileName()) ? "" : fileReportInfo.getFileName());
        params.put("size", fileReportInfo.getFileSize());
        params.put("fileType", TextUtils.isEmpty(fileReportInfo.getFileType()) ? "" : fileReportInfo.getFileType());
        params.put("hash", TextUtils.isEmpty(fileReportInfo.getHash()) ? "" : fileReportInfo.getHash());
        params.put("msgType", fileReportInfo.getMsgType());
        params.put("msgUId", fileReportInfo.getMsgUId());
        params.put("fromId", fileReportInfo.getFromId());
        params.put("fromName", fileReportInfo.getFromName());
        params.put("chatType", fileReportInfo.getChatType());
        params.put("chatId", fileReportInfo.getChatId());
        params.put("chatTitle", fileReportInfo.getChatTitle());
        report("msg", params);
    }

    private void report(String topKey, Map<String, Object> params) {
        // With no callback, the outcome reaches only the log.
        report(topKey, params, null);
    }

    private void report(String topKey, Map<String, Object> params, Callback<ResponseBody> mCallback) {
        String userId = CacheManager.getInstance().getUserId();
        String domainAccount = CacheManager.getInstance().getCacheGetWayDomainAccount();
        String workplaceName = CacheManager.getInstance().getCacheWorkplaceName();

        // Common fields are written into the caller's map in place, after the event fields, so
        // they overwrite any event field with the same key.
        params.put("appKey", "teamsClient");
        params.put("udType", "Android");
        // Falls back to "unknown" before the resolver is set up, giving "unknown-release";
        // otherwise it is the effective environment name plus "-release".
        String environment = EnvResolver.isInitialized() ? EnvResolver.effectiveEnv().name() : "unknown";
        params.put("environment", environment + "-release");
        // Joins name and code with a hyphen: version name 3.2.0 and code 120 give "3.2.0-120"; _v
        // carries the name alone.
        params.put("versioncode", ServerAddressManager.getInstance().getServerAddress().getVersionName() + "-" + ServerAddressManager.getInstance().getServerAddress().getVersionCode());
        params.put("_v", ServerAddressManager.getInstance().getServerAddress().getVersionName());
        // Epoch milliseconds at the moment the payload is built.
        params.put("ntime", System.currentTimeMillis());
        params.put("userId", userId);
        params.put("username", domainAccount);
        params.put("workPlace", workplaceName);

        params.put("en_ipv4", DeviceUtil.getInstance().getInetAddressWithString());
        params.put("platform", "Android");

        // The body nests all fields under the top key, e.g. {"msg": {"reportType": ..., "userId":
        // ...}}.
        Map<String, Object> finalParams = new HashMap<>();
        finalParams.put(topKey, params);
        // Without network nothing is queued or retried; the report is dropped and a callback, if
        // any, gets an IOException with a null Call.
        if (NetworkUtils.isNetworkAvailable()) {
            SLog.d("Teams-Log", TAG, "es日志上报参数：" + GsonUtil.getInstance().objToJson(finalParams));
            // Substring match on the base server address: only a base containing the online host
            // string reaches the production endpoint, and every other base goes to the test
            // endpoint.
            boolean isOnlineUAT = ServerAddressManager.getInstance().getServerAddress().getBaseServer().contains("https://im.example");
            boolean isOfflineUAT = ServerAddressManager.getInstance().getServerAddress().getBaseServer().contains("https://uat-im.example");
            String url;
            if (isOnlineUAT) {
                url = ES_REPORT_URL;
            } else {
                url = ES_REPORT_TEST_URL;
            }
            SLog.d("Teams-Log", TAG, "es日志上报链接：" + url);

            try {
                // enqueue returns at once and runs the callbacks later; the anonymous callback
                // forwards each outcome to mCallback when one was given.
                iUserService.esReport(ServerSettingAddress.apply(url), finalParams).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            SLog.d("Teams-Log", TAG, "es日志上报成功：" + finalParams.toString(), true);
                            if (mCallback != null) {
                                mCallback.onResponse(call, response);
                            }
                        } else {
                            // Non-2xx answers are only logged, and a failure to read the error
                            // body is ignored. The callback still receives onResponse, so a caller
                            // must check isSuccessful itself.
                            try {
                                String errorBody = response.errorBody().string();
                                SLog.e("Teams-Log", "EsReport onResponse", errorBody, true);
                            } catch (IOException e) {
                            }
                            if (mCallback != null) {
                                mCallback.onResponse(call, response);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        SLog.e("Teams-Log", "EsReport onFailure", throwable.getMessage(), true);
                        if (mCallback != null) {
                            mCallback.onFailure(call, throwable);
                        }
                    }
                });
            } catch (OutOfMemoryError e) {
                // enqueue can fail to start a worker thread when resources run out; the report is
                // dropped and the callback gets onFailure with a null Call, so callbacks must not
                // rely on a non-null Call.
                SLog.e("Teams-Log", "EsReport enqueue OutOfMemoryError", "系统资源不足，无法创建新线程进行上报：" + e.getMessage(), true);
                if (mCallback != null) {
                    mCallback.onFailure(null, e);
                }
            } catch (Exception e) {
                // Any other enqueue-time exception takes the same path: it is logged, the report
                // is dropped, and the callback gets a failure with a null Call.
                SLog.e("Teams-Log", "EsReport enqueue Exception", "上报请求入队失败：" + e.getMessage(), true);
                if (mCallback != null) {
                    mCallback.onFailure(null, e);
                }
            }
        } else if (mCallback != null) {
            mCallback.onFailure(null, new IOException("network unavailable"));
        }
    }

    /**
     * 记录重新登录的原因
     */
    public void reportReLoginReason(String s0, String s1) {
        // The two reason strings go into the generic s0 and s1 slots unchanged.
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "relogin_cache_invalid");
        params.put("s0", s0);
        params.put("s1", s1);
        report("msg", params);
    }

    /**
     * 上报音视频数据
     */
    public void reportRtcCall(long uniqueId, String chatType, String callDirection, String rtcType) {
        // A zero id is treated as absent: nothing is sent and no request is made.
        if (uniqueId == 0L) return;
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "g_call_action");
        params.put("uniqueId", uniqueId);
        params.put("cType", chatType);
        params.put("direction", callDirection);
        params.put("mediaType", rtcType);
        report("msg", params);
    }

    /**
     * 上报音视频质量采样数据
     */
    public void reportVideoQualitySampleData(VideoQualityReportEsInfo videoQualityReportEsInfo) {
        // A null info object is skipped silently rather than sent as an empty event.
        if (videoQualityReportEsInfo == null) return;
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "g_meeting_eval");
        params.put("recordId", videoQualityReportEsInfo.getRecordId());
        // The getter widens the stored int to double, so 5 is sent as the double 5.0.
        params.put("samplingInterval", videoQualityReportEsInfo.getSamplingInterval());
        params.put("meetingType", videoQualityReportEsInfo.getMeetingType());
        params.put("timeFormatA", videoQualityReportEsInfo.getTimeFormatA());
        params.put("timeFormatB", videoQualityReportEsInfo.getTimeFormatB());
        // jsonA is sent under the key audioOutString, while jsonB and jsonC keep their own names.
        params.put("audioOutString", videoQualityReportEsInfo.getJsonA());
        params.put("jsonB", videoQualityReportEsInfo.getJsonB());
        params.put("jsonC", videoQualityReportEsInfo.getJsonC());
        report("msg", params);
    }


    /**
     * 上报app使用时长数据
     */
    public void reportAppActiveTimeData(String timeFormatA, String timeFormatJ, Callback<ResponseBody> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "usageTime");
        // The date string gets the literal suffix " gmt+8" appended; a null date becomes "null
        // gmt+8".
        params.put("pD", timeFormatA + " gmt+8");
        params.put("usageTimeString", timeFormatJ);
        // The only report that passes a callback, so its caller learns whether the upload
        // succeeded, got an HTTP error or failed to send.
        report("msg", params, callback);
    }

    /**
     * 上报工作通知转发
     */
    public void reportWorkNoticeMessageForward(String s0, String s1, String s2, String s3) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "g_forward_message");
        params.put("s0", s0);
        params.put("s1", s1);
        params.put("s2", s2);
        params.put("s3", s3);
        report("msg", params);
    }

    /**
     * 上报智能纪要异常情况
     */
    public void reportAiMinutesError(String s0, String s1, String s2, String s3) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportType", "ai_minutes_error");
        params.put("s0", s0);
        params.put("s1", s1);
        params.put("s2", s2);
        params.put("s3", s3);
        report("msg", params);
    }

    /**
     * 上报智能纪要使用提醒
     *
     * @param meeting 选中的提醒会议
     * @param scene   触发场景
     */
    public void reportAiMinutesUseRemind(RemindableMeeting meeting, String scene) {
        Map<String, Object> params = new HashMap<>();
        // Source is "inApp" when the meeting's sources contain "schedule" and "system" otherwise;
        // a null meeting or a null sources value throws here.
        String source = meeting.sources.contains("schedule") ? "inApp" : "system";
        params.put("reportType", "ai_minutes_use_remind");
        params.put("s0", source);
        params.put("s1", meeting.title);
        // s2 is built from the source just chosen, so its prefix always matches s0.
        params.put("s2", toH5EventId(meeting, source));
        params.put("s3", scene);
        report("msg", params);
    }

    /**
     * 拼成 H5 端纪要入口 eventId 的格式：{@code inApp:<eventId>} 或 {@code system:<eventId>}。
     */
    private static String toH5EventId(RemindableMeeting meeting, String source) {
        // Strips at most one known prefix, then prepends the chosen source: with source "inApp",
        // both "system:abc" and "abc" become "inApp:abc", while "inApp:inApp:x" keeps its inner
        // prefix and stays "inApp:inApp:x". A null eventId throws.
        String rawEventId = meeting.eventId;
        if (rawEventId.startsWith("inApp:")) {
            rawEventId = rawEventId.substring("inApp:".length());
        } else if (rawEventId.startsWith("system:")) {
            rawEventId = rawEventId.substring("system:".length());
        }
        return source + ":" + rawEventId;
    }

}
