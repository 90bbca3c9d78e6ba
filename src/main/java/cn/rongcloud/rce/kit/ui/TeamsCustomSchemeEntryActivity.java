/*
 * Routes custom-scheme URIs to in-app screens, calls and server requests. createApp sends URIs
 * that mention applink or debug to TeamsDeepLinkEntryActivity, opens MainActivity when there is no
 * query, and otherwise passes the URI to handleData. handleData reads the action and params query
 * parameters, parses params as JSON, and dispatches on the action to web, meeting, workbench,
 * to-do, document, chat and task screens. Any other action goes to doOtherInnerScheme, which
 * handles calls and server requests. Most paths finish the activity once their target is launched.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.NetUtils;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.RetrofitClientNoSSL;
import cn.rongcloud.common.net.service.IUserService;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.debug.DebugUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarCons;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.oa.OAInnerActivity;
import cn.rongcloud.rce.kit.ui.rtc.JoinMeetingActivity;
import cn.rongcloud.rce.kit.ui.task.TaskActivity;
import cn.rongcloud.rce.kit.ui.vpn.VpnInstallTipsActivity;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.web.CommonDealUrlUtil;

import com.brivario.teamslib.config.UniformAuth;

import io.rong.callkit.CallContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imlib.model.Conversation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 多端互联协议
 */
public class TeamsCustomSchemeEntryActivity extends BaseNoActionbarActivity {
    //应用内 webView
    private final static String APP_ACTION_WEBVIEW = "webview";
    //会议音视频
    private final static String APP_ACTION_MEETING = "seal-meeting";
    //应用内 工作台
    private final static String APP_ACTION_WORKBENCH = "app-workbench";
    //应用内 代办
    private final static String APP_ACTION_AGENCY = "app-agency";
    //应用内 云文档
    private final static String APP_ACTION_DOC = "app-doc";
    //应用内 1V1 会话
    private final static String APP_ACTION_SINGLE_CHAT = "app-singleChat";
    //应用内 群聊会话
    private final static String APP_ACTION_GROUP_CHAT = "app-groupChat";
    //应用内 任务中心
    private final static String APP_ACTION_TASK_CENTER = "task-center";

    //应用内 音视频
    private final static String APP_ACTION_CALL = "app-call";
    //应用内 服务器请求
    private final static String APP_ACTION_REQUEST = "app-request";

    //包含该字段时转交 DeepLink 入口处理
    private final static String APP_LINK = "applink";
    //包含该字段时转交 DeepLink 入口处理
    private final static String APP_DEBUG = "debug";

    private final String TAG = TeamsCustomSchemeEntryActivity.class.getSimpleName();

    @Override
    protected void createApp(Bundle bundle) {
        // The whole route travels in the intent's data URI; without one, nothing is dispatched.
        Uri teamsUri = getIntent().getData();
        if (teamsUri != null) {
            // This is a plain substring test on the full URI, so applink or debug anywhere in it,
            // even inside a query value, sends the original intent to the deep-link entry.
            if (teamsUri.toString().contains(APP_LINK) || teamsUri.toString().contains(APP_DEBUG)) {
                Intent intent = getIntent();
                intent.setClass(this, TeamsDeepLinkEntryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            } else {
                DebugUtils.getInstance().dot("触发了Scheme统一路由111======" + teamsUri.toString());
                String teamsScheme = teamsUri.getScheme();
                String teamsHost = teamsUri.getHost();
                // A URI with no query has no action, so it just opens the main screen; only a URI
                // such as host?action=webview&params=... reaches handleData.
                if (TextUtils.isEmpty(teamsUri.getQuery())) {
                    Intent intent = new Intent(TeamsCustomSchemeEntryActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();

                    return;
                }
                try {
                    handleData(teamsUri);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    finish();
                }
            }
        }
    }


    /**
     * Both parameters are required; a missing or empty one shows a toast and finishes early. The
     * group chat and task center branches finish and return on failure, while every other branch,
     * including unknown actions handed on, reaches the single finish at the end. A JSONException
     * propagates when params is neither valid JSON nor valid JSON after URL decoding.
     */
    private void handleData(Uri uri) throws JSONException, UnsupportedEncodingException {
        // The raw URI goes to RadarUtils before any validation, so URIs rejected below are
        // reported too.
        RadarUtils.getInstance().onSchemeEvent("report_scheme", uri.toString());
        // getQueryParameter returns the decoded value, or null when it is absent; this holds the
        // action name, not the URI scheme.
        String scheme = uri.getQueryParameter("action");
        String paramsStr = uri.getQueryParameter("params");
        if (TextUtils.isEmpty(scheme)) {
            ToastUtil.showToast(R.string.rce_necessary_parameter_action_missing);
            finish();
            return;
        }
        //不允许params为空
        if (TextUtils.isEmpty(paramsStr)) {
            ToastUtil.showToast(R.string.rce_necessary_parameter_params_missing);
            finish();
            return;
        }

        JSONObject paramsObject = null;
        try {
            // The raw value is tried first, and on failure one more URL-decoding pass is applied,
            // so a value encoded twice still parses; for example, %7B%22url%22%3A%22x%22%7D
            // becomes {"url":"x"}.
            paramsObject = new JSONObject(paramsStr);
        } catch (JSONException ex) {
            paramsObject = new JSONObject(URLDecoder.decode(paramsStr, "utf8"));
        }
        //应用内-WebView
        //在 APP 内使用 webView 打开h5链接网页
        if (TextUtils.equals(scheme, APP_ACTION_WEBVIEW)) {
            String url = paramsObject.optString("url");
            // Only the exact string 1 turns VPN on; absent keys and any other value leave it
            // false.
            boolean needVPN = TextUtils.equals(paramsObject.optString("vpn"), "1");
            String openType = paramsObject.optString("openType");//2：系统浏览器
            String app_oplatform = paramsObject.optString("app_oplatform");
            // openType 2 gives the trimmed URL to whichever external app handles ACTION_VIEW. An
            // empty URL does nothing here, and a URL no app can open shows a toast instead of
            // crashing.
            if (TextUtils.equals(openType, "2")) {
                if (!TextUtils.isEmpty(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtil.showToast(R.string.qf_txt_unable_to_open_link);
                    }
                }
            } else {
                RouteUtils.routeToWebActivity(this, url, "", needVPN);
            }
        }
        //会议
        else if (TextUtils.equals(scheme, APP_ACTION_MEETING)) {
            String meetingId = paramsObject.optString("meetingId");
            String joinPwd = paramsObject.optString("joinPwd");
            String type = paramsObject.optString("type");
            String subject = paramsObject.optString("subject");
            // create starts a new meeting with the subject, and join enters an existing meeting
            // with its password; any other type launches nothing.
            if (TextUtils.equals(type, "create")) {
                JoinMeetingActivity.startActivity(this, meetingId, subject);
            } else if (TextUtils.equals(type, "join")) {
                JoinMeetingActivity.startActivityToJoinMeeting(this, meetingId, joinPwd);
            }
        }
        //应用内-工作台
        else if (TextUtils.equals(scheme, APP_ACTION_WORKBENCH)) {
            // optInt yields 0 for a missing or non-numeric appid, and 0 matches none of the
            // special cases.
            int appid = paramsObject.optInt("appid");
            String workUrl = paramsObject.optString("url");
            String title = paramsObject.optString("title");
            int needVPN = paramsObject.optInt("vpn");
            boolean needDeal = needSpecialDeal(appid, workUrl, needVPN);
            if (!needDeal) {
                // URLs on the document host open in the cloud document screen and all others in
                // the web screen, with VPN only when vpn is exactly 1.
                if (!TextUtils.isEmpty(workUrl) && WebUrlUtils.getInstance().isDocHostUrl(Uri.parse(workUrl))) {
                    RouteUtils.routeToCloudDocWebActivity(this, workUrl, title, "cloud_doc", true, true);
                } else {
                    RouteUtils.routeToWebActivity(this, workUrl, title, needVPN == 1, true);
                }
            }
        }
        //应用内-代办
        else if (TextUtils.equals(scheme, APP_ACTION_AGENCY)) {
            String url = paramsObject.optString("url");
            // URLs whose domain passes isValidDomainFromUrl open in the bridge web screen; all
            // others go to CommonDealUrlUtil's own handling.
            if (CommonDealUrlUtil.isValidDomainFromUrl(url)) {
                RceWebBridgeActivity.startActivity(this, RceWebBridgeActivity.class, "", "", url, true, true);
            }else {
                CommonDealUrlUtil.startActivity(this,url);
            }


        }
        //应用内-云文档
        else if (TextUtils.equals(scheme, APP_ACTION_DOC)) {
            String url = paramsObject.optString("url");
            RouteUtils.routeToCloudDocWebActivity(this, url, "", "cloud_doc", true, true);
        }
        //应用内-1V1 会话
        else if (TextUtils.equals(scheme, APP_ACTION_SINGLE_CHAT)) {
            String targetId = paramsObject.optString("targetId");
            // The title comes from the local staff cache; an uncached user still opens, with an
            // empty title.
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(targetId);
            RongIM.getInstance().startConversation(this, Conversation.ConversationType.PRIVATE, targetId, staffInfo != null ? staffInfo.getName() : "");
        }
        //应用内-群聊会话
        else if (TextUtils.equals(scheme, APP_ACTION_GROUP_CHAT)) {
            String targetId = paramsObject.optString("targetId");
            GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(targetId);
            // Unlike single chat, a group missing from the local cache is refused with a toast
            // rather than opened without a title.
            if (groupInfo == null) {
                ToastUtil.showToast(R.string.qf_txt_unable_to_open_group_chat);
                finish();
                return;
            }
            RongIM.getInstance().startConversation(this, Conversation.ConversationType.GROUP, targetId, groupInfo.getName());
        }
        //应用内-任务中心
        else if (TextUtils.equals(scheme, APP_ACTION_TASK_CENTER)) {
            String url = paramsObject.optString("url");
            // The task center needs a URL; without one, a toast is shown and the activity closes.
            if (TextUtils.isEmpty(url)) {
                ToastUtil.showToast(R.string.qf_txt_unable_to_open_task_center);
                finish();
                return;
            }
            TaskActivity.startActivity(this, TaskActivity.class, url, "", 0);
        } else {
            //其他schemeAction执行其他操作
            doOtherInnerScheme(uri);
        }
        // This is reached after every branch that did not return early, including branches that
        // launched nothing.
        finish();
    }

    /**
     * 处理需要单独跳转的工作台应用
     *
     * @param actionId：100：考勤  104：OA  109：VPN
     * @param url：业务方提供
     * @param needVPN：是否需要VPN
     * @return 已处理返回 true
     */
    private boolean needSpecialDeal(int actionId, String url, int needVPN) {
        // Each recognised id launches its own screen and returns true. Any other id, including the
        // 0 from a missing appid, returns false so the caller does the generic routing. Only id
        // 100 passes url and needVPN on.
        boolean needDeal = false;
        if (100 == actionId) {
            RceWebBridgeActivity.startActivity(this, RceWebBridgeActivity.class, url, getString(R.string.rce_work_attendance_title), needVPN);
            needDeal = true;
        } else if (104 == actionId) {
            OAInnerActivity.startActivity(this);
            needDeal = true;
        } else if (109 == actionId) {
            VpnInstallTipsActivity.startActivity(this);
            needDeal = true;
        }
        return needDeal;
    }


    /**
     * 1、app-call scheme 协议
     * 2、app-request scheme 协议
     *
     * @param uri
     */
    private void doOtherInnerScheme(Uri uri) throws JSONException, UnsupportedEncodingException {
        // Reads action, params and messageUID from the query again instead of reusing handleData's
        // parse. Any action other than app-call or app-request shows a not-available toast. This
        // method never finishes the activity; handleData does that after it returns.
        String scheme = uri.getQueryParameter("action");
        String paramsStr = uri.getQueryParameter("params");
        // messageUID may be null; it is sent as the messageId parameter and tags every
        // AppRequestEvent for this request.
        String messageUID = uri.getQueryParameter("messageUID");
        JSONObject object;
        try {
            object = new JSONObject(paramsStr);
        } catch (JSONException ex) {
            object = new JSONObject(URLDecoder.decode(paramsStr, "utf8"));
        }
        if (TextUtils.equals(scheme, APP_ACTION_CALL)) {
            //音视频通话
            String type = object.optString("type");
            String targetId = object.optString("targetId");
            // Only audio and video start a one-to-one call to targetId, and each is logged as
            // click_start_call with its call type; any other type does nothing.
            if (TextUtils.equals(type, "audio")) {
                CallContext.startSingleAudioCall(this, targetId);
                RadarUtils.getInstance().onMediaTypeEvent("click_start_call", RadarCons.CallType.AUDIO.getValue());
            } else if (TextUtils.equals(type, "video")) {
                CallContext.startSingleVideoCall(this, targetId);
                RadarUtils.getInstance().onMediaTypeEvent("click_start_call", RadarCons.CallType.VIDEO.getValue());
            }
        } else if (TextUtils.equals(scheme, APP_ACTION_REQUEST)) {
            String requestUrl = object.optString("url");
            // 与 DeepLink 入口的 app-request 同一校验（相对路径基于客户端默认服务地址）
            if (!TeamsDeepLinkEntryActivity.isAllowedRequestUrl(requestUrl)) {
                ToastUtil.showToast(R.string.qf_txt_request_failed);
                // A rejected URL is never requested; the caller still finishes the activity.
                return;
            }
            String method = object.optString("method");
            String vpn = object.optString("vpn");
            //除了url method  其余都是请求的参数
            Iterator<String> keys = object.keys();
            Map<String, String> paramsMap = new HashMap<>();

            while (keys.hasNext()) {
                String key = keys.next();
                // Every other key, including vpn and any messageId or userName the caller sent, is
                // copied as a string.
                if (!TextUtils.equals(key, "url") && !TextUtils.equals(key, "method")) {
                    paramsMap.put(key, object.optString(key));
                }
            }
            // These are added after the copy, so they override same-named params.
            paramsMap.put("messageId", messageUID);
            paramsMap.put("userName", CacheManager.getInstance().getCacheGetWayDomainAccount());
            // With vpn 1, the request goes out directly if a VPN is already up. Otherwise it is
            // handed to whichever subscriber handles SnowTrustEvent when the g:nss permission is
            // held, or refused with a toast.
            if (TextUtils.equals(vpn, "1")) {
                boolean vpnUsed = NetUtils.isVpnUsed();
                if (vpnUsed) {
                    startAppRequest(method, requestUrl, paramsMap, messageUID);
                } else {
                    UniformAuth uniformAuth = UniformAuth.getInstance();
                    boolean hasPermission = uniformAuth.hasPermission("g:nss");
                    if (hasPermission) {
                        EventBus.getDefault().post(new RouterEvent.SnowTrustEvent("START_SNOW_TRUST", method, requestUrl, paramsMap, messageUID));
                    } else {
                        ToastUtil.showToast(R.string.qf_txt_vpn_connect_tips);
                    }
                }
            } else {
                startAppRequest(method, requestUrl, paramsMap, messageUID);
            }
        } else {
            ToastUtil.showToast(R.string.qf_txt_feature_not_available_in_current_version);
        }
    }

    /**
     * Sends the request through RetrofitClientNoSSL as GET or POST, matching only all-lowercase or
     * all-uppercase method names, so Get or put sends nothing. Results arrive asynchronously.
     * Errors and nonzero codes post an AppRequestEvent tagged with messageUID, and a code of 0
     * posts nothing.
     */
    private void startAppRequest(String method, String requestUrl, Map paramsMap, String messageUID) {
        IUserService iUserService = RetrofitClientNoSSL.newInstance().createService(IUserService.class);
        if (TextUtils.equals(method, "get") || TextUtils.equals(method, "GET")) {
            iUserService.get(requestUrl, paramsMap).enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    SLog.d("Teams-Log", TAG, "app-request====" + response.message() + " url:" + requestUrl);
                    // A success whose body has a nonzero code posts that code and message and
                    // shows a toast. An HTTP error posts the status code and reason. A code of 0
                    // or a missing body reports nothing.
                    if (response.isSuccessful()) {
                        BaseResult body = response.body();
                        if (body != null) {
                            if (body.getCode() != 0) {
                                RouterEvent.AppRequestEvent appRequestEvent = new RouterEvent.AppRequestEvent(messageUID, body.getCode(), body.getMsg());
                                EventBus.getDefault().post(appRequestEvent);
                                ToastUtil.showToast(body.getMsg());
                            }
                        }
                    } else {
                        RouterEvent.AppRequestEvent appRequestEvent = new RouterEvent.AppRequestEvent(messageUID, response.code(), response.message());
                        EventBus.getDefault().post(appRequestEvent);
                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    SLog.e("Teams-Log", TAG, "app-request====" + t.getMessage());
                    // When the call fails without any response, the report uses code -1 with the
                    // generic request-failed text.
                    RouterEvent.AppRequestEvent appRequestEvent = new RouterEvent.AppRequestEvent(messageUID, -1, getString(R.string.qf_txt_request_failed));
                    EventBus.getDefault().post(appRequestEvent);
                }
            });
        } else if (TextUtils.equals(method, "post") || TextUtils.equals(method, "POST")) {
            iUserService.post(requestUrl, paramsMap).enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    SLog.d("Teams-Log", TAG, "app-request====" + response.message());
                    // Retrofit leaves body null for HTTP errors, so those fall to the status
                    // branch, while a successful response with no body reports nothing.
                    BaseResult body = response.body();
                    if (body != null) {
                        if (body.getCode() != 0) {
                            RouterEvent.AppRequestEvent appRequestEvent = new RouterEvent.AppRequestEvent(messageUID, body.getCode(), body.getMsg());
                            EventBus.getDefault().post(appRequestEvent);
                            ToastUtil.showToast(body.getMsg());
                        }
                    } else if (!response.isSuccessful()) {
                        RouterEvent.AppRequestEvent appRequestEvent = new RouterEvent.AppRequestEvent(messageUID, response.code(), response.message());
                        EventBus.getDefault().post(appRequestEvent);
                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    SLog.e("Teams-Log", TAG, "app-request====" + t.getMessage());
                    RouterEvent.AppRequestEvent appRequestEvent = new RouterEvent.AppRequestEvent(messageUID, -1, getString(R.string.qf_txt_request_failed));
                    EventBus.getDefault().post(appRequestEvent);
                }
            });
        }
    }

}
