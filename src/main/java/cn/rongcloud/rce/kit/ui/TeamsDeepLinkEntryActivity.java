/*
 * Routes an incoming deep-link URI to the matching screen, message send or server request, then
 * closes itself. createApp reads the intent data and drops a repeat of the same URI string within
 * three seconds, using a timestamp map shared through RceApp. It sends URIs with no path to
 * MainActivity and hands the rest to handleData. handleData branches on substrings and path
 * segments: "applink" URIs split into link, action, page and nss groups keyed by the last segment,
 * and "app-request" URIs fire a GET or POST at a vetted URL. Whatever remains falls through to
 * parseUrlToAction, which opens a cloud doc, an external browser or an in-app web view.
 */
package cn.rongcloud.rce.kit.ui;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.env.EnvResolver;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.service.IUserService;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.debug.DebugUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.rtc.JoinMeetingActivity;
import cn.rongcloud.rce.kit.ui.task.TaskActivity;
import cn.rongcloud.rce.kit.ui.util.RouteUriUtils;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.web.CommonDealUrlUtil;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.microapplication.ai.AiRecordLaunchHelper;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.meeting.MeetingOrderActivity;
import com.brivario.schedule.meeting.MeetingTask;
import com.brivario.schedule.utils.ScheduleConst;
import com.brivario.teams.qrcode.IntentIntegrator;
import com.brivario.teams.qrcode.barcodescanner.CaptureActivity;
import com.brivario.teamslib.config.UniformAuth;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.imkit.IMCenter;
import io.rong.imkit.RongIM;
import io.rong.imkit.message.MarkDownContentMessage;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity with no screen of its own: every handled path either starts another activity or
 * request, or ends with finish(), except the scan, express and debug paths, which leave it open.
 */
public class TeamsDeepLinkEntryActivity extends BaseNoActionbarActivity {
    /**
     * Log tag passed to SLog and Log calls throughout.
     */
    private final String TAG = TeamsDeepLinkEntryActivity.class.getSimpleName();
    /**
     * Path segment names and URI substrings that handleData tests to pick a branch.
     */
    private static final String ACTION = "action";
    private static final String LINK = "link";
    private static final String APP_REQUEST = "app-request";
    /**
     * Action names matched against the last path segment under an "action" segment; the two
     * conversation constants keep their spelling as declared.
     */
    private static final String ACTION_SINGLE_CONVERATION = "chat";
    private static final String ACTION_GROUP_CONVERATION = "groupchat";
    private static final String ACTION_CREATE_GROUP = "creatGroup";
    private static final String ACTION_JUMP_MESSAGE = "jumpMessage";
    private static final String ACTION_START_VIDEO_MEETING = "initiateMeeting";
    private static final String ACTION_JOIN_VIDEO_MEETING = "joinMeeting";
    private static final String ACTION_EXPRESS_ONE_HUNDRED = "express";
    private static final String ACTION_SCAN = "scan";
    /**
     * Page names matched against the last path segment under a "page" segment.
     */
    private static final String PAGE = "page";
    private static final String PAGE_PERSON_HOME_PAGE = "myProfile";
    private static final String PAGE_EXPLORE = "explore";
    private static final String PAGE_SCHEDULE_INFO = "scheduleInfo";
    private static final String PAGE_CREATE_SCHEDULE = "createSchedule";
    private static final String PAGE_APPROVAL = "approval";
    private static final String PAGE_CALENDAR = "calendar";
    private static final String PAGE_AI_MINUTES = "aiMinutes";
    private static final String PAGE_AI = "imAi";
    private static final String PAGE_DOC = "doc";
    private static final String PAGE_TASK = "task";
    /**
     * Last-segment action that opens a user detail screen.
     */
    private static final String ACTION_USER_DETAILS = "profile";
    private static final String APP_LINK = "applink";
    /**
     * Path segment whose URI carries a token and a computer name to a VPN verify screen.
     */
    private static final String NSS = "nss";
    /**
     * When present under applink, handleData returns at that point without calling finish().
     */
    private static final String DEBUG = "debug";
    /**
     * Compared with the "type" query parameter of the schedule pages to choose a meeting or
     * schedule type.
     */
    private static final String ONE = "1";
    private static final String TWO = "2";
    private static final String ZERO = "0";
    /**
     * Platform codes: PLAT_H5 is compared with openType for the external-browser case, and
     * PLAT_PRINTER is the platform argument of the express scan request URL.
     */
    private static final String PLAT_PC = "1"; // pc平台
    private static final String PLAT_H5 = "2"; // h5平台
    private static final String PLAT_PRINTER = "3"; // print平台
    private static final String SCAN_RESULT_URL = "scanResultUrl";

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The URI is taken only from the launching intent, so each launch is handled once, in
        // createApp.
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            long currentTimeMillis = System.currentTimeMillis();
            String scheme = uri.toString();
            // The map is static on RceApp, so it outlives this activity and is keyed by the full
            // URI string, query included.
            ConcurrentHashMap<String, Long> map = RceApp.lastStartTime;
            boolean isExistValue = map.containsKey(scheme);
            // 拦截短时间内的多次相同请求
            if (isExistValue && (currentTimeMillis - map.get(scheme)) < 3000) {
                finish();
                return;
            }
            DebugUtils.getInstance().dot("触发了DeepLink协议统一路由======" + scheme);
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.isEmpty()) {
                startActivity(new Intent(TeamsDeepLinkEntryActivity.this, MainActivity.class));
                finish();
                return;
            } else {
                try {
                    // The url argument is empty at top level, so the parseUrlToAction fall-through
                    // at the end of handleData only runs for inner URLs passed back in by the link
                    // branch.
                    handleData(uri,"",false,"","");
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Recorded after handleData returns, including when it ended with an exception.
            map.put(scheme,currentTimeMillis);
        } else {
            // Launched without data: nothing to route.
            finish();
        }

    }

    private void handleData(Uri uri,String url,boolean vpn,String openType)
            throws JSONException, UnsupportedEncodingException {
        handleData(uri,url,vpn,openType,null);
    }

    /**
     * Central dispatcher. The url, vpn, openType and from arguments are empty at top level; when
     * the link branch calls back in, url holds the inner URL so that an inner URL matching no rule
     * reaches parseUrlToAction at the end with those settings.
     */
    private void handleData(Uri uri,String url,boolean vpn,String openType,String from)
            throws JSONException, UnsupportedEncodingException {
        // Reports every URI handled here, including inner URLs passed back in by the link branch.
        RadarUtils.getInstance().onSchemeEvent("report_applink",uri.toString());
        List<String> pathSegments = uri.getPathSegments();
        String lastPathSegment = uri.getLastPathSegment();
        // A substring test on the whole URI, so "applink" anywhere, even inside a query value,
        // selects this block.
        if(uri.toString().contains("applink")){
            SLog.d("Teams-Log", TAG, "Action Link handleData: pathSegments："+pathSegments.toString()+" lastPathSegment:"+lastPathSegment);
            // LINK is tested before ACTION, PAGE and NSS, so a URI with both "link" and "action"
            // segments goes here; if "link" is not the last segment nothing below runs and control
            // drops to the debug and app-request checks.
            if (pathSegments.contains(LINK)){
                //普通的webview跳转  scheme://applink/link
                if(TextUtils.equals(lastPathSegment,LINK)){
                    // getQueryParameter returns the decoded value, so an encoded inner URL comes
                    // back usable as-is.
                    String url1 = uri.getQueryParameter("url");
                    SLog.d("Teams-Log", TAG, "Action Link handleData: url:"+url1);
                    String vpnStr = uri.getQueryParameter("vpn");
                    String appidStr = uri.getQueryParameter("appid");
                    boolean vpn1 = false;
                    // Only the exact value "1" turns VPN on; any other value or a missing
                    // parameter leaves it off.
                    if(TextUtils.equals(vpnStr,"1")){
                        vpn1 = true;
                    }
                    String openType1 = uri.getQueryParameter("openType");
                    String appMsgId = uri.getQueryParameter("win_id");
                    String from1 = uri.getQueryParameter("from");
                    if(!TextUtils.isEmpty(url1)){
                        if(!TextUtils.isEmpty(appidStr)) {
                            // RouteUriUtils.needSpecialDeal gets the numeric app id, the inner URL
                            // and VPN as 1 or 0; only when it returns false is the inner URL
                            // dispatched again here.
                            boolean needSpecialDeal = RouteUriUtils.needSpecialDeal(this, Long.parseLong(appidStr),url1,vpn1 ? 1 : 0);
                            if(!needSpecialDeal){
                                handleData(Uri.parse(url1),url1,vpn1,openType1,from1);
                            }
                        } else {
                            // With no app id and openType "2", the URL goes straight to a system
                            // browser instead of being dispatched again.
                            if(TextUtils.equals(openType1,PLAT_H5)){
                                try {
                                    String newUrl = url1.trim();
                                    Uri contentUrl = Uri.parse(newUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, contentUrl);
                                    // NEW_TASK lets the browser start in its own task, apart from
                                    // this activity that is about to finish.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtil.showToast(R.string.qf_txt_unable_to_open_link);
                                }
                            }else {
                                SLog.d("Teams-Log", TAG, "appidStr为空 handleData: ");
                                handleData(Uri.parse(url1),url1,vpn1,openType1,from1);
                            }

                        }
                    }
                    // Reached for every link URI, opened or not; an inner handleData call may
                    // already have finished the activity, and a second finish() is harmless.
                    finish();
                        return;

                }
            } else if (pathSegments.contains(ACTION)){
                // The params query value is either a JSON object text or a bare target id.
                if (TextUtils.equals(lastPathSegment, ACTION_SINGLE_CONVERATION)) {
                    String targetId = "";
                    String params = uri.getQueryParameter("params");
                    String msgUID = "";
                    int cType = 0;
                    String invId = "";
                    String tab = "";
                    if (!TextUtils.isEmpty(params)) {
                        // Example: params=u123 opens a private chat with u123;
                        // params={"targetId":"g1","cType":3} takes the group path below.
                        if (params.startsWith("{") && params.endsWith("}")) {
                            JSONObject object = null;
                            try {
                                object = new JSONObject(params);
                                targetId = object.optString("targetId");
                                cType = object.optInt("cType");
                                invId = object.optString("invId");
                                msgUID = object.optString("msgUid");
                                tab = object.optString("tab");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            targetId = params;
                        }
                    }
                    if (!TextUtils.isEmpty(targetId)) {
                        // cType 3 means group; any other value, including a missing one read as 0,
                        // opens a private chat.
                        if (cType == 3) {
                            // The group comes from the local database with its member list, so a
                            // group not stored locally yields null.
                            GroupInfo group = GroupTask.getInstance().getGroupInfoFromDbWithMember(targetId, true);
                            boolean isExistSelf = false;
                            if (group != null) {
                                List<GroupMemberInfo> members = group.getMembers();
                                if (members != null && !members.isEmpty()) {
                                    isExistSelf = isExistMeForGroup(members);
                                }
                            }
                            // isExistSelf can only be true when group is non-null, so
                            // group.getName() is reached safely here.
                            if (isExistSelf) {
                                startConversationWithDeal(targetId, msgUID, Conversation.ConversationType.GROUP,group.getName());
                            } else {
                                // A non-member with an invitation id is sent to the join screen;
                                // without one the group conversation opens anyway, titled by the
                                // stored name or empty.
                                if (!TextUtils.isEmpty(invId)) {
                                    RouteUtils.routeToJoinGroupsActivity(this,targetId,invId);
                                } else {
                                    startConversationWithDeal(targetId, msgUID, Conversation.ConversationType.GROUP, group!=null ? group.getName() : "");
                                }
                            }
                        } else {
                            // The "t5t" tab value adds a T5T source extra to the private
                            // conversation; any other tab uses the plain start below.
                            if (!TextUtils.isEmpty(tab)&&TextUtils.equals(tab,"t5t")){
                                Bundle bundle = new Bundle();
                                bundle.putString(CommonConstant.ConversationConst.T5T_FROM,CommonConstant.ConversationConst.T5T_TAB);
                                RouteUtils.routeToConversationActivity(this, Conversation.ConversationType.PRIVATE, targetId,bundle);
                            }else {
                                // The title comes from the cached staff info and is empty when the
                                // user is not cached.
                                StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(targetId);
                                RongIM.getInstance().startConversation(this, Conversation.ConversationType.PRIVATE, targetId, staffInfo != null ? staffInfo.getName() : "");
                            }
                        }
                    }
                    finish();
                } else if (TextUtils.equals(lastPathSegment,ACTION_GROUP_CONVERATION)){
                    String params = uri.getQueryParameter("params");
                    if (!TextUtils.isEmpty(params)) {
                        // Here params is the group id itself, with no JSON form.
                        RongIM.getInstance().startConversation(this, Conversation.ConversationType.GROUP, params,"");
                    }
                    finish();
                }else if (TextUtils.equals(lastPathSegment,ACTION_CREATE_GROUP)){
                    // Create-group links only close the activity.
                    finish();
                }else if (TextUtils.equals(lastPathSegment,ACTION_JUMP_MESSAGE)){
                    String params = uri.getQueryParameter("params");
                    // The message lookup is asynchronous and finish() below runs before the
                    // callback arrives; on success the conversation is started with the
                    // application context and opened at the message's sent time.
                    RongIMClient.getInstance().getMessageByUid(params, new RongIMClient.ResultCallback<Message>() {
                        @Override
                        public void onSuccess(Message message) {
                            if (message==null){
                                TeamsDeepLinkEntryActivity.this.finish();
                            }else {
                                RongIM.getInstance().startConversation(getApplicationContext(), message.getConversationType(), message.getTargetId(), "", message.getSentTime());
                            }
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                            TeamsDeepLinkEntryActivity.this.finish();
                        }
                    });
                    finish();
                }else if (TextUtils.equals(lastPathSegment,"sendMsg")){
                    String params = uri.getQueryParameter("params");
                    if (TextUtils.isEmpty(params)){
                        SLog.e("Teams-Log", TAG, lastPathSegment+" params is null");
                        finish();
                        return;
                    }
                    SLog.i("sendMsg", TAG, params);
                    JSONObject object = null;
                    // params is parsed as JSON first, then URL-decoded as UTF-8 and parsed again;
                    // a second failure throws a JSONException out to createApp.
                    try {
                        object = new JSONObject(params);
                    } catch (JSONException e) {
                        object = new JSONObject(URLDecoder.decode(params, "utf8"));
                    }
                    String enc = uri.getQueryParameter("enc");
                    // The message is only sent when the enc query parameter equals this fixed
                    // value; any other value just closes.
                    if(enc!=null && TextUtils.equals(enc,"77EA8E")){
                        // Target and conversation type from the JSON win; the asTopTargetId and
                        // asTopConvType query parameters are used only when the JSON values are
                        // empty.
                        String targetId = object.optString("targetId");
                        String asTopTargetId = targetId;
                        if(TextUtils.isEmpty(asTopTargetId)){
                            asTopTargetId = uri.getQueryParameter("asTopTargetId");
                        }
                        String convType = object.optString("convType");
                        String asTopConvType = convType;
                        if(TextUtils.isEmpty(asTopConvType)){
                            asTopConvType = uri.getQueryParameter("asTopConvType");
                        }
                        String text = object.optString("text");
                        SLog.i("sendMsg", TAG, text);
                        // Target, conversation type and text are all required; if any is empty
                        // nothing is sent.
                        if(TextUtils.isEmpty(asTopTargetId) || TextUtils.isEmpty(asTopConvType)||TextUtils.isEmpty(text)){
                            finish();
                            return;
                        }
                        String info = object.optString("info");
                        // info is an optional JSON object in string form, used as the extra
                        // payload; a malformed value throws a JSONException.
                        JSONObject temp = TextUtils.isEmpty(info) ? new JSONObject() : new JSONObject(info);
                        SLog.i("sendMsg", TAG, temp.toString());
                        MarkDownContentMessage markDownContentMessage = MarkDownContentMessage.obtain("",text,0, uri.getQueryParameter("type"),temp, null);
                        // asTopConvType must be an integer string, passed to
                        // ConversationType.setValue, e.g. "1" gives setValue(1).
                        Message message = Message.obtain(asTopTargetId, Conversation.ConversationType.setValue(Integer.parseInt(asTopConvType)),markDownContentMessage);
                        // Null callbacks, so success or failure of the send is not observed here.
                        IMCenter.getInstance().sendMessage(message, null, null, null);
                    }
                    finish();
                }else if (TextUtils.equals(lastPathSegment,ACTION_USER_DETAILS)){
                    String params = uri.getQueryParameter("params");
                    // With no params the current user's own details open.
                    RouteUtils.routeToUserDetailActivity(this, TextUtils.isEmpty(params) ? CacheManager.getInstance().getUserId() : params);
                    finish();
                }
                else if (TextUtils.equals(lastPathSegment,ACTION_START_VIDEO_MEETING)){
                    // Uses only the "subject" field as the meeting name and passes an empty
                    // meeting id, i.e. starts a new meeting.
                    String params = uri.getQueryParameter("params");
                    if (TextUtils.isEmpty(params)) {
                        SLog.e("Teams-Log", TAG, lastPathSegment + " params is null");
                        finish();
                        return;
                    }

                    JSONObject object = null;
                    try {
                        object = new JSONObject(params);
                    } catch (JSONException e) {
                        object = new JSONObject(URLDecoder.decode(params, "utf8"));
                    }
                    String name = object.optString("subject");
                    JoinMeetingActivity.startActivity(this,"",name);
                    finish();
                }
                else if (TextUtils.equals(lastPathSegment, ACTION_JOIN_VIDEO_MEETING)) {
                    String params = uri.getQueryParameter("params");
                    if (TextUtils.isEmpty(params)) {
                        SLog.e("Teams-Log", TAG, lastPathSegment + " params is null");
                        finish();
                        return;
                    }

                    JSONObject object = null;
                    try {
                        object = new JSONObject(params);
                    } catch (JSONException e) {
                        object = new JSONObject(URLDecoder.decode(params, "utf8"));
                    }
                    // meetingId and joinPwd default to empty strings when absent; only type "room"
                    // takes the offline path.
                    String meetingId = object.optString ("meetingId");
                    String mMeetingPassword = object.optString("joinPwd");
                    String type = object.optString("type");
                    if ("room".equals(type)) {
                        if (!TextUtils.isEmpty(meetingId)) {
                            //会议室会议,根据会议id查询会议信息
                            MeetingTask.getInstance().requestOfflineMeetingInfo(Integer.parseInt(meetingId));
                        } else {
                            ToastUtil.showToast(R.string.rce_meeting_id_empty);
                        }
                    }else {
                        // Any non-room type, including a missing one, joins with the id and
                        // password as given, even if empty.
                        JoinMeetingActivity.startActivityToJoinMeeting(this,meetingId,mMeetingPassword);
                    }
                    finish();
                }else if(TextUtils.equals(lastPathSegment, ACTION_EXPRESS_ONE_HUNDRED)){
                    String params = uri.getQueryParameter("params");
                    if (TextUtils.isEmpty(params)) {
                        SLog.e("Teams-Log", TAG, lastPathSegment + " params is null");
                        finish();
                        return;
                    }
                    // Example: params=ABC is not JSON, its decoded form is not JSON either, so
                    // object stays null and the raw "ABC" is used as the code; parsed JSON must
                    // carry a non-empty codeId or the activity closes.
                    JSONObject object = null;
                    try {
                        object = new JSONObject(params);
                    } catch (JSONException e) {
                        try {
                            String decodeStr =  URLDecoder.decode(params, "UTF-8");
                            object = new JSONObject(decodeStr);
                        } catch (JSONException jsonException) {
                        } catch (UnsupportedEncodingException unsupportedEncodingException) {
                        }

                    }
                    if(object != null) {
                        params = object.optString("codeId");
                        if (TextUtils.isEmpty(params)) {
                            finish();
                            return;
                        }
                    }
                    // The request URL is built from the express template with the printer platform
                    // code and the code id; a non-empty response is treated as a link and routed,
                    // while an empty response or an error closes the activity.
                    RetrofitClient.newInstance().createService(IUserService.class)
                            .requestScanResult(String.format(IUserService.EXPRESS_SCAN_REQUEST_URL, PLAT_PRINTER, params)).enqueue(new ResultCallBack<String>() {
                        @Override
                        public void onResponse(String s) {
                            if(!TextUtils.isEmpty(s)){
                                Log.d(TAG, "扫码onResponse: "+s);
                                RouteUtils.routeToActionView(TeamsDeepLinkEntryActivity.this,s,"");
                            }else{
                                finish();
                            }
                        }

                        @Override
                        public void onError(ErrorCodeResult errorCodeResult) {
                            finish();
                        }
                    });

                }
                else if(TextUtils.equals(lastPathSegment, ACTION_SCAN)){

                    // Camera permission is requested first; once granted the scanner starts and
                    // this activity closes, and a denial shows a dialog whose buttons both close
                    // it.
                    PermissionUtils.permission("android.permission.CAMERA")
                            .callback(new PermissionUtils.SimpleCallback() {
                                @Override
                                public void onGranted() {
                                    // The guards skip work if the activity has already finished or
                                    // been destroyed before the permission result arrives.
                                    if (!isFinishing() && !isDestroyed()) {
                                        startScan();
                                        finish();
                                    }
                                }

                                @Override
                                public void onDenied() {
                                    if (!isFinishing() && !isDestroyed()) {
                                        showSaoDialog();
                                    }
                                }
                            }).request();
                    // Checked right after request() returns: while the camera permission is not
                    // held, a tips dialog is shown as well.
                    if(!PermissionUtils.isGranted("android.permission.CAMERA")) {
                        PermissionDialogUtil.showSaoTips(this);
                        return;
                    }
                }
                // Every action branch stops here, so action URIs never reach the app-request check
                // or the URL fall-through.
                return;
            }else if (pathSegments.contains(PAGE)){
                SLog.d("Teams-Log", TAG, "点击通知消息 page类型"+PAGE_SCHEDULE_INFO+"："+lastPathSegment);
                if(TextUtils.equals(lastPathSegment,PAGE_SCHEDULE_INFO)) {
                    // Both id and type are required; a missing one closes without a request.
                    String schemeId = uri.getQueryParameter("id");
                    String meetingSourceType  = uri.getQueryParameter("type"); // 会议类型 0 线上会议； 1 线下会议；2 行程；
                    if (TextUtils.isEmpty(schemeId) || TextUtils.isEmpty(meetingSourceType)) {
                        finish();
                        return;
                    }
                    int meetingType;
                    // Example: type "0" or "1" gives meetingType 1, "2" gives 2, and any other
                    // value gives -1; the raw type is passed on unchanged as well.
                    if (ZERO.equals(meetingSourceType)
                            || ONE.equals(meetingSourceType)) {
                        meetingType = 1;
                    } else if (TWO.equals(meetingSourceType)) {
                        meetingType = 2;
                    } else {
                        meetingType = -1;
                    }
                    MeetingTask.getInstance().requestScheduleOrderInfo(schemeId,meetingType,meetingSourceType);
                    finish();
                }else if(TextUtils.equals(lastPathSegment,PAGE_CREATE_SCHEDULE)){
                    // type is required; draftNoteId and _mUid are passed through as given and may
                    // be null.
                    String draftNoteId = uri.getQueryParameter("draftNoteId");
                    String sourceType  = uri.getQueryParameter("type"); // 0 mdm会议； 2 行程；
                    String enterType = uri.getQueryParameter("_mUid");
                    if (TextUtils.isEmpty(sourceType)){
                        finish();
                        return;
                    }
                    MeetingOrderInfo info = new MeetingOrderInfo();
                    // Type "0" builds an offline meeting with the current user as the only
                    // invitee, "2" a calendar schedule with meetingType -1; any other type leaves
                    // the info at its defaults.
                    if (ZERO.equals(sourceType)) {
                        // mdm 会议
                        info.setSourceType(MeetingEnum.SOURCE_TYPE_MEETING.code);
                        info.setMeetingType(MeetingEnum.MEETING_TYPE_OFFLINE.code);
                        info.setInvitee(getMeetingPeopleMe());
                    } else if (TWO.equals(sourceType)) {
                        // 日历行程
                        info.setSourceType(MeetingEnum.SOURCE_TYPE_SCHEDULE.code);
                        info.setMeetingType(-1);
                    }
                    MeetingOrderActivity.startActivity(this,info,  MeetingEnum.MEETING_CREATE.code,draftNoteId,sourceType,PAGE_CREATE_SCHEDULE,enterType);
                    finish();
                }else if(TextUtils.equals(lastPathSegment,PAGE_AI_MINUTES)){
                    // Opens the AI record list only when the uniform auth grants "aiminutes";
                    // without it the activity just closes.
                    if (UniformAuth.getInstance().hasPermission("aiminutes")) {
                        RouteUtils.routeToAiRecordWebActivity(this, AiRecordLaunchHelper.buildAiRecordListUrl(),
                                "AI灵记", false, true);
                    }
                    finish();
                }else if(TextUtils.equals(lastPathSegment,PAGE_EXPLORE)){
                    finish();
                }else if(TextUtils.equals(lastPathSegment,PAGE_AI)){
                    // Gated on the "imai" permission; EnvResolver.isProdEnv picks between the
                    // production and test addresses of the same page.
                    if (UniformAuth.getInstance().hasPermission("imai")) {

                        RouteUtils.routeToActionView(this,EnvResolver.isProdEnv() ? "https://im.chatapp.example/miniapps/ai?lk_meta=%7B%22loadingType%22%3A%22top%22%2C%22navTitle%22%3A%22%22%2C%22full%22%3A1%2C%22hideMore%22%3A1%2C%22hideNav%22%3A1%2C%22hideClose%22%3A1%7D":"https://sit-im.chatapp.example/miniapps/ai?lk_meta=%7B%22loadingType%22%3A%22top%22%2C%22navTitle%22%3A%22%22%2C%22full%22%3A1%2C%22hideMore%22%3A1%2C%22hideNav%22%3A1%2C%22hideClose%22%3A1%7D","");
                    }
                    finish();
                }else if(TextUtils.equals(lastPathSegment,PAGE_APPROVAL)){
                    String url1 = uri.getQueryParameter("url");
                    if(!TextUtils.isEmpty(url1) ){
                        // URLs on a recognised domain open in the approval web bridge; others go
                        // to the generic URL opener.
                        if(CommonDealUrlUtil.isValidDomainFromUrl(url1)){
                            RceWebBridgeActivity.startActivity(this, RceWebBridgeActivity.class,
                                    "approval_center_apply", "",  url1, true, true);
                        }else {
                            CommonDealUrlUtil.startActivity(this,url1);
                        }
                    }
                    finish();
                }else if(TextUtils.equals(lastPathSegment,PAGE_DOC)){
                    String url1 = uri.getQueryParameter("url");
                    if(!TextUtils.isEmpty(url1) ){
                        RouteUtils.routeToCloudDocWebActivity(this, url1, "", "cloud_doc", true, true);
                    }
                    finish();
                }else if(TextUtils.equals(lastPathSegment,PAGE_CALENDAR)){
                    Intent intent = new Intent(this, MainActivity.class);
                    // Index 2 selects the calendar tab of the main screen.
                    intent.putExtra("initialTabIndex", 2);
                    startActivity(intent);
                    finish();
                }else if(TextUtils.equals(lastPathSegment,PAGE_TASK)){
                    String url1 = uri.getQueryParameter("url");
                    if(!TextUtils.isEmpty(url1) ){
                        TaskActivity.startActivity(this,TaskActivity.class,url1,"",0);
                    }
                    finish();
                }else if(TextUtils.equals(lastPathSegment,PAGE_PERSON_HOME_PAGE)){
                    finish();
                }else {
                    finish();
                }
                // Page URIs never reach the app-request check or the URL fall-through.
                return;
             }else if (pathSegments.contains(NSS)){
                // Logs the scan-login click, passes params and computerName to the verify screen,
                // then falls through to the checks below.
                String params = uri.getQueryParameter("params");
                String name = uri.getQueryParameter("computerName");
                RadarUtils.getInstance().onEvent("click_scan_login");
                RouteUtils.routeToVpnVerifyTokenToComputerActivity(this,params,name);
                finish();
            }
            // Debug URIs return with the activity still open.
            if(pathSegments.contains(DEBUG)){
                return;
            }

        }

        // Also a substring test, reached by applink URIs outside the action and page groups and by
        // any URI without "applink".
        if (uri.toString().contains("app-request")) {
            String params = uri.getQueryParameter("params");
            String uid = uri.getQueryParameter("messageUID");
            if(!TextUtils.isEmpty(params)){
                JSONObject jsonObject;
                try {
                    // Same parse order as elsewhere: raw JSON, then the UTF-8 URL-decoded text; a
                    // second failure throws.
                    jsonObject = new JSONObject(params);
                } catch (JSONException e) {
                    jsonObject = new JSONObject(URLDecoder.decode(params, "utf8"));
                }
                IUserService iUserService = RetrofitClient.newInstance().createService(IUserService.class);
                String url1 = jsonObject.optString("url");
                // The target is vetted before any request object is used; an empty or rejected URL
                // closes the activity.
                if (!isAllowedRequestUrl(url1)) {
                    SLog.e("Teams-Log", TAG, "app-request url not allowed: " + url1);
                    finish();
                    return;
                }
                String method = jsonObject.optString("method");
                Iterator<String> keys = jsonObject.keys();
                Map<String, String> data = new HashMap<>();
                // Every key other than url and method becomes a string form value, e.g.
                // {"url":"api/x","method":"post","a":1} gives a="1" plus messageId and userName.
                while (keys.hasNext()){
                    String key = keys.next();
                    if(TextUtils.equals(key,"url") || TextUtils.equals(key,"method")){
                        continue;
                    }
                    String value = jsonObject.optString(key);
                    data.put(key,value);
                }
                data.put("messageId",uid);
                data.put("userName", CacheManager.getInstance().getCacheGetWayDomainAccount());
                // Only "get"/"GET" and "post"/"POST" send anything; any other method, including a
                // missing one, sends nothing.
                if(TextUtils.equals(method,"get") || TextUtils.equals(method,"GET")){
                    iUserService.get(url1,data).enqueue(new Callback<BaseResult>() {
                        @Override
                        public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                            BaseResult body = response.body();
                            if(body!=null){
                                // A response with a non-zero code shows its message; transport
                                // failures are ignored.
                                if(body.getCode()!=0){
                                    ToastUtil.showToast(body.getMsg());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResult> call, Throwable t) {

                        }
                    });
                }else if(TextUtils.equals(method,"post") || TextUtils.equals(method,"POST")){
                    iUserService.post(url1,data).enqueue(new Callback<BaseResult>() {
                        @Override
                        public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {

                            BaseResult body = response.body();
                            if(body!=null){
                                if(body.getCode()!=0){
                                    ToastUtil.showToast(body.getMsg());
                                }
                            }

                        }

                        @Override
                        public void onFailure(Call<BaseResult> call, Throwable t) {

                        }
                    });
                }
            }
            // The activity closes at once; the enqueued request keeps running and reports only
            // through toasts.
            finish();
            return;
        }
        // Reached only when the URI matched no earlier branch that returned, and only inner URLs
        // carry a non-empty url here.
        if(!TextUtils.isEmpty(url)){
            parseUrlToAction(url,vpn,openType,from);
        }
        finish();
    }

    static boolean isAllowedRequestUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String target = url.trim();
        Uri targetUri = Uri.parse(target);
        if (targetUri.getScheme() == null && targetUri.getAuthority() == null) {
            // 相对路径，基于客户端默认服务地址
            return !target.startsWith("/") && !target.contains("\\");
        }
        return CommonDealUrlUtil.isValidDomainFromUrl(target);
    }

    /**
     * Shown after the camera permission is denied; both buttons close the activity.
     */
    private void showSaoDialog(){
        PermissionDialogUtil.showSaoDialog(this, new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                TeamsDeepLinkEntryActivity.this.finish();
            }

            @Override
            public void onNegativeButtonClicked() {
                TeamsDeepLinkEntryActivity.this.finish();
            }
        });
    }

    /**
     * 设置扫描结果
     * @param scanResultUrl 扫描的二维码内容
     */
    private void setScanResult(String scanResultUrl){
        Intent intent = new Intent();
        intent.putExtra(TeamsDeepLinkEntryActivity.SCAN_RESULT_URL, scanResultUrl);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Scanning is refused with a toast during a call or a conference; otherwise the QR capture
     * screen opens for a result with the scan action, QR mode and a slide-from-bottom animation.
     */
    private void startScan(){
        if(CallManager.getInstance().isInCall()||MeetingManager.getInstance().isInConference()){
            ToastUtil.showToast(R.string.rce_forbidden_camera_for_capture_code);
        }else{
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.setAction("com.google.zxing.client.android.SCAN");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, IntentIntegrator.REQUEST_CODE, ActivityOptions.makeCustomAnimation(this, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
        }
    }

    /**
     * 解析url跳转
     */
    private void parseUrlToAction(String url,boolean vpn,String openType){
        parseUrlToAction(url,vpn,openType,null);
    }

    /**
     * 解析url跳转
     */
    private void parseUrlToAction(String url,boolean vpn,String openType,String schemeFrom) {
        if(!TextUtils.isEmpty(url)){
            Uri uri = Uri.parse(url);
            String teamsTitle = null;
            // getQueryParameter throws on opaque URIs such as "mailto:x"; the catch keeps openType
            // and the title as they were.
            try {
                if (TextUtils.isEmpty(openType)) {
                    openType = uri.getQueryParameter("openType");
                }
                teamsTitle = uri.getQueryParameter("teams_title");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Map<String, String> signH5 = null;
            if(!TextUtils.isEmpty(schemeFrom)){
                signH5 = new HashMap<>();
                signH5.put("web_scheme_from",schemeFrom);
            }
            // Doc-host URLs open in the cloud doc viewer whatever openType says.
            if(WebUrlUtils.getInstance().isDocHostUrl(uri)){
                RouteUtils.routeToCloudDocWebActivity(this, url, "", "cloud_doc", true, true,signH5);
            }else{
                // openType为2：标示外部浏览器打开
                if (TextUtils.equals(openType, "2")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtil.showToast("无法打开此链接");
                    }
                } else {
                    // All other URLs open in the in-app web view with the VPN flag and the extra
                    // map, which is null when no source was given.
                    RouteUtils.routeToWebActivity(this, url, teamsTitle, openType, vpn,true,signH5);
                }
            }
        }
    }


    /**
     * Builds a one-item invitee list for the signed-in user as staff; without cached staff info
     * the name and portrait are empty strings.
     */
    private List<MeetingInviteInfo> getMeetingPeopleMe(){
        List<MeetingInviteInfo> stateInfoList = new ArrayList<>();
        MeetingInviteInfo stateInfo = new MeetingInviteInfo();
        StaffInfo info  = CacheTask.getInstance().getMyStaffInfo();
        stateInfo.setMdmCode(CacheTask.getInstance().getAccount()) ;//mdmCode 登录账户
        stateInfo.setTargetId(CacheTask.getInstance().getAccount()); // targetId 同上。 登录账户
        stateInfo.setId(CacheManager.getInstance().getCacheGetWayDomainAccount());//id 拼接的账号
        stateInfo.setName(info!=null?info.getName():""); // 用户名称
        stateInfo.setPortraitUrl(info!=null? info.getPortraitUrl(): ""); // 头像
        stateInfo.setInviteeType(ScheduleConst.SelectIdType.STAFF); // 邀请类型：员工
        stateInfoList.add(stateInfo);
        return stateInfoList;
    }

    private int strToInt(String param) {
        int pnNum = 0;
        try {
            if (!TextUtils.isEmpty(param)) {
                pnNum = Integer.valueOf(param).intValue();
            }
        } catch (NumberFormatException e) {
        }
        return pnNum;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SLog.d("Teams-Log", TAG, "点击通知消息当前页面销毁"+":"+TAG);
    }

    /**
     * True when any non-null member with a non-empty id matches the current user id; null entries
     * and empty ids are skipped.
     */
    private boolean isExistMeForGroup(List<GroupMemberInfo> members) {

        for (GroupMemberInfo info : members) {
            String memberId;

            if (info != null
                    && !TextUtils.isEmpty(info.getMemberId())
                    && (memberId = info.getMemberId()) != null
                    && TextUtils.equals(memberId, CacheTask.getInstance().getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a message UID the conversation opens untitled. With one, the message is fetched
     * first: found opens at its sent time with the title, not found opens with the title and no
     * position, and an error opens untitled.
     */
    private void startConversationWithDeal(String targetId, String messageUid, Conversation.ConversationType conversationType, String conversationTitle) {
        if (TextUtils.isEmpty(messageUid)) {
            RongIM.getInstance().startConversation(this, conversationType, targetId, "");
        } else {
            RongIMClient.getInstance().getMessageByUid(messageUid, new RongIMClient.ResultCallback<Message>() {
                @Override
                public void onSuccess(Message message) {
                    if (message == null) {
                        RongIM.getInstance().startConversation(TeamsDeepLinkEntryActivity.this, conversationType, targetId, conversationTitle);
                    } else {
                        RongIM.getInstance().startConversation(TeamsDeepLinkEntryActivity.this, conversationType, targetId, conversationTitle, message.getSentTime());
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    RongIM.getInstance().startConversation(TeamsDeepLinkEntryActivity.this, conversationType, targetId, "");
                }
            });
        }
    }

}
