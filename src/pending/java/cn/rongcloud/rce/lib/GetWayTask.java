/*
 * Wraps the gateway HTTP endpoints behind a single shared instance: SMS and captcha login, session
 * login, logout, workspace calendar, greeting and attendance queries, and online meeting calls.
 * Every request goes through the dispatcher's HttpClientHelper. Login and workspace calls report
 * back by posting a success or failure event on the default EventBus. Meeting calls instead pass
 * the caller's callback straight to the helper. taskDispatcher is set only by onInit. Re-login
 * notices are kept in reLoginType and passed on to the registered LoginStateObservers on the UI
 * handler.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GetWayImageCodeInfo;
import cn.rongcloud.rce.lib.model.GetWayLoginInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.workspace.CalendarDataInfo;
import cn.rongcloud.rce.lib.model.workspace.CalendarDetailRecordInfo;
import cn.rongcloud.rce.lib.model.workspace.ClockInRecordInfo;
import cn.rongcloud.rce.lib.model.workspace.GreetInfo;
import cn.rongcloud.rce.lib.model.workspace.WorkSpaceEvent;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;
import cn.rongcloud.rce.lib.net.internal.GsonBaseInfo;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GetWay相关请求
 *
 */
public class GetWayTask extends ITask {
    /**
     * The SMS login runs in three steps over these first three paths: fetch an image captcha, send
     * an SMS code using that captcha, then log in with the SMS code.
     */
    private static final String GETWAY_USER_SEND_IMAGE = "/token/sms/image/captcha";
    private static final String GETWAY_USER_SEND_MSGCODE = "/token/sms/send";
    private static final String GETWAY_USER_LOGIN_MSGCODE = "/token/sms/login";
    private static final String GETWAY_LOGIN_REFRESH_TOKEN_AUTO = "/token/im/login";
    private static final String GETWAY_USER_LOGOUT = "/token/logout";
    private static final String GETWAY_WORKSPACE_GET_CALENDAR_DATA = "/dgt/portal/commonly/queryCalendarData";
    private static final String GETWAY_WORKSPACE_GET_GREET_INFO = "/dgt/portal/commonly/getGreetInfo";
    private static final String GETWAY_WORKSPACE_GET_TODAY_SIGNIN_INFO = "/dgt/portal/attendance/queryClockInRecord";
    private static final String GETWAY_WORKSPACE_GET_CALENDAR_DETAILS_DATA = "/dgt/portal/attendance/queryCalendarDetailRecord";
    private static final String GETWAY_MEETING_ROOM = "/dgt/meeting/conversation/room";
    private static final String GETWAY_ONLINE_MEETING_QUERY = "/dgt/meeting/cloud/query";
    private static final String GETWAY_ONLINE_MEETING_CREATE = "/dgt/meeting/cloud/start";
    private static final String GETWAY_ONLINE_MEETING_INVITE_ROOMS = "/dgt/meeting/cloud/invite/rooms";
    private static final String GETWAY_ONLINE_MEETING_JOIN_JUDGE_PWD = "/dgt/meeting/cloud/judge-join-pwd";
    private static final String GETWAY_ONLINE_MEETING_JOIN = "/dgt/meeting/cloud/join";
    private static final String GETWAY_ONLINE_MEETING_INFO = "/dgt/meeting/cloud/info";
    private static final String GETWAY_ONLINE_MEETING_STOP = "/dgt/meeting/cloud/stop";
    private static final String GETWAY_ONLINE_MEETING_IS_CONNECTED = "/dgt/meeting/cloud/is-start";
    /**
     * Shares its path with GETWAY_ONLINE_MEETING_INVITE_ROOMS. The list call uses GET and the
     * invite call uses POST.
     */
    private static final String GETWAY_ONLINE_MEETING_INVITE_ROOMS_LIST = "/dgt/meeting/cloud/invite/rooms";
    private static final String GETWAY_ONLINE_MEETING_HISTORIES = "/dgt/meeting/cloud/histories";
    private static final String GETWAY_ONLINE_MEETING_STARTING_RECORD = "/dgt/meeting/cloud/records";
    private static final String GETWAY_CALENDAR_NOTE_LINK = "/dgt/meeting/calendar/note/link";
    private static final String GETWAY_ACCESS_TICKET = "/token/generate/temEncrypt";

    /**
     * Used only by loginGetWayTest, which posts nothing but a username.
     */
    private static final String GETWAY_USER_TEST_LOGIN = "/token/account/login/mock";

    /**
     * Holds the last reason given to onReLogin. It stays set until clearReloginType, so it can
     * still be read after the observers have run.
     */
    private ReLoginType reLoginType;
    /**
     * Read by onReLogin on the UI thread and changed by the add, remove and clear methods below.
     */
    private List<LoginStateObserver> loginStateObservers = new ArrayList<>();

    private static final String GETWAY_MOXUEYUAN_H5_SSO = "/dgt/portal/moxueyuan/h5/sso";

    /**
     * Holder class: the JVM builds the instance once, when getInstance first touches INSTANCE.
     */
    private static class INSTANCE {
        private static GetWayTask instance = new GetWayTask();
    }

    /**
     * Private, so getInstance is the only way to get a GetWayTask.
     */
    private GetWayTask() {
    }

    /**
     * Only forwards to ITask.onInit, which stores the dispatcher that every request below reads.
     */
    protected void onInit(Context context, TaskDispatcher taskDispatcher) {
        super.onInit(context, taskDispatcher);
    }

    public static GetWayTask getInstance() {
        return INSTANCE.instance;
    }

    /**
     * msg code登陆
     *
     * @param phoneNumber
     * @param img_code
     */
    public void loginByCodeGetWay(String phoneNumber, String img_code) {
        // Last step of the SMS login. The img_code argument is sent as smsCaptcha.
        Map map = new HashMap();
        map.put("phoneNumber", phoneNumber);
        map.put("smsCaptcha", img_code);

        taskDispatcher.getHttpClientHelper().post(GETWAY_USER_LOGIN_MSGCODE, map, new HttpClientHelper.Callback<GetWayLoginInfo>() {
            @Override
            public void onSuccess(GetWayLoginInfo info) {
                // A success event carries info and a null code. A failure event carries errCode
                // and null info, so subscribers must check the flag before reading either.
                EventBus.getDefault().post(new Event.GetWayLoginEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new Event.GetWayLoginEvent(false, errCode, null));
            }
        });
    }

    /**
     * login GetWay
     *
     * @param mdmCode
     * @param staffInfo
     */
    public void loginGetWay(String mdmCode, StaffInfo staffInfo, String accessToken) {
        // The accessToken argument is sent under the key sessionId.
        Map map = new HashMap();
        map.put("mdmCode", mdmCode);
        map.put("sessionId", accessToken);

        taskDispatcher.getHttpClientHelper().post(GETWAY_LOGIN_REFRESH_TOKEN_AUTO, map, new HttpClientHelper.Callback<GetWayLoginInfo>() {
            @Override
            public void onSuccess(GetWayLoginInfo info) {
                // Finishes the dispatcher login using the token already held in CacheManager and
                // the given staffInfo. This runs before the event below is posted.
                taskDispatcher.loginSuccess(CacheManager.getInstance().getToken(), staffInfo, false);
                EventBus.getDefault().post(new Event.LoginGetWaySessionIdEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new Event.LoginGetWaySessionIdEvent(false, errCode, null));
            }
        });
    }

    /**
     * get ImageCode GetWay
     */
    public void getImageCodeGetWay() {
        // Posts an empty map; the result arrives only through GetWayGetImageCodeEvent.
        HashMap map = new HashMap();

        taskDispatcher.getHttpClientHelper().post(GETWAY_USER_SEND_IMAGE, map, new HttpClientHelper.Callback<GetWayImageCodeInfo>() {
            @Override
            public void onSuccess(GetWayImageCodeInfo info) {
                EventBus.getDefault().post(new Event.GetWayGetImageCodeEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new Event.GetWayGetImageCodeEvent(false, errCode, null));
            }
        });
    }

    /**
     * send Msg Code
     *
     * @param phoneNumber
     * @param imageId
     * @param imageCode
     */
    public void sendMsgCodeGetWay(String phoneNumber, String imageId, String imageCode) {
        // The image captcha id and the typed code are sent as imageCaptchaId and imageCaptcha.
        Map map = new HashMap();
        map.put("phoneNumber", phoneNumber);
        map.put("imageCaptchaId", imageId);
        map.put("imageCaptcha", imageCode);

        taskDispatcher.getHttpClientHelper().post(GETWAY_USER_SEND_MSGCODE, map, new HttpClientHelper.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean info) {
                // The returned Boolean is dropped. The event reports only that the helper called
                // onSuccess.
                EventBus.getDefault().post(new Event.GetWaySendMsgCodeEvent(true, null));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new Event.GetWaySendMsgCodeEvent(false, errCode));
            }
        });
    }

    /**
     * send msg code without ImageCode
     * @param phoneNumber
     */
    public void sendMsgCodeGetWayWithoutImageCode(String phoneNumber) {
        Map map = new HashMap();
        map.put("phoneNumber", phoneNumber);
        // Same endpoint as sendMsgCodeGetWay, with captchaType "1" sent in place of the image
        // captcha fields. Both methods post the same event type, so subscribers cannot tell which
        // one sent it.
        map.put("captchaType", "1");
        taskDispatcher.getHttpClientHelper().post(GETWAY_USER_SEND_MSGCODE, map, new HttpClientHelper.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean info) {
                EventBus.getDefault().post(new Event.GetWaySendMsgCodeEvent(true, null));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new Event.GetWaySendMsgCodeEvent(false, errCode));
            }
        });
    }

    /**
     * 退出登录GetWay
     *
     * @param callback
     */
    public void logoutGetWay(BooleanResultCallback callback) {
        RceLog.i(TAG, "GetWay----logout");
        // logoutImpl runs on both success and failure, so local logout happens even when the
        // server call fails.
        taskDispatcher.getHttpClientHelper().post(GETWAY_USER_LOGOUT, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo info) {
                logoutImpl(callback);
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                logoutImpl(callback);
            }
        });
    }

    /**
     * 测试登陆接口
     * @param username
     */
    public void loginGetWayTest(String username) {
        // Posts the same GetWayLoginEvent as loginByCodeGetWay, so one subscriber handles both
        // login paths.
        Map map = new HashMap();
        map.put("username", username);
        taskDispatcher.getHttpClientHelper().post(GETWAY_USER_TEST_LOGIN, map, new HttpClientHelper.Callback<GetWayLoginInfo>() {
            @Override
            public void onSuccess(GetWayLoginInfo info) {
                EventBus.getDefault().post(new Event.GetWayLoginEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new Event.GetWayLoginEvent(false, errCode, null));
            }
        });
    }

    /**
     * 获取访问ticket
     *
     * @param ticket
     */
    public void loginGetWayTicket(String ticket, HttpClientHelper.Callback<String> callback) {
        // Posts with no body and hands the caller's callback straight to the helper, so no event
        // is published.
        taskDispatcher.getHttpClientHelper().post(GETWAY_ACCESS_TICKET, callback);
    }

    /**
     * 退出登录
     *
     * @param callback
     */
    private void logoutImpl(BooleanResultCallback callback) {
        // 清除缓存数据
        CacheTask.getInstance().clearAllCache();
        // 退出融云
        RongIM.getInstance().logout();
        // 退出
        taskDispatcher.logout();
        // The callback is optional. When it is given, it is told true only after the cache clear,
        // the RongIM logout and the dispatcher logout have all run.
        if (callback != null) {
            callback.onTrueOnUiThread();
        }
    }

    @Override
    public void onReLogin(final ReLoginType type) {
        // Observers are notified later on the UI handler, but reLoginType is assigned right away
        // below. So getReLoginType already returns the new type before any observer runs.
        this.taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the runnable executes, not when onReLogin is called.
                for (LoginStateObserver loginStateObserver : GetWayTask.this.loginStateObservers) {
                    loginStateObserver.onReLogin(type);
                }
            }
        });
        reLoginType = type;
    }

    /**
     * Returns null until onReLogin is first called, and again after clearReloginType.
     */
    public ReLoginType getReLoginType() {
        return reLoginType;
    }

    public void clearReloginType() {
        reLoginType = null;
    }

    /**
     * 清除登陆回调
     */
    public void clearLoginStateObserver() {
        // Drops every registered observer, so later onReLogin calls reach no one until an observer
        // is added again.
        this.loginStateObservers.clear();
    }

    public void addLoginStateObserver(LoginStateObserver loginStateObserver) {
        // There is no duplicate check. An observer added twice is notified twice, and each remove
        // drops only its first occurrence.
        this.loginStateObservers.add(loginStateObserver);
    }

    public void removeLoginStateObserver(LoginStateObserver loginStateObserver) {
        this.loginStateObservers.remove(loginStateObserver);
    }

    /**
     * 查询 日历数据
     */
    public void queryCalendarData() {
        // A GET with no parameters. The result is reported only through CalendarDataEvent.
        taskDispatcher.getHttpClientHelper().get(GETWAY_WORKSPACE_GET_CALENDAR_DATA, new HttpClientHelper.Callback<CalendarDataInfo>() {
            @Override
            public void onSuccess(CalendarDataInfo info) {
                EventBus.getDefault().post(new WorkSpaceEvent.CalendarDataEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new WorkSpaceEvent.CalendarDataEvent(false, errCode, null));
            }
        });
    }

    /**
     * 查询 问候语
     */
    public void queryGreetInfo() {
        taskDispatcher.getHttpClientHelper().get(GETWAY_WORKSPACE_GET_GREET_INFO, new HttpClientHelper.Callback<GreetInfo>() {
            @Override
            public void onSuccess(GreetInfo info) {
                EventBus.getDefault().post(new WorkSpaceEvent.GreetInfoEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new WorkSpaceEvent.GreetInfoEvent(false, errCode, null));
            }
        });
    }

    /**
     * 查询 打卡（考勤）信息
     */
    public void queryClockInRecord() {
        // Unlike the calendar and greeting queries, this one is a POST, sent without a body map.
        taskDispatcher.getHttpClientHelper().post(GETWAY_WORKSPACE_GET_TODAY_SIGNIN_INFO, new HttpClientHelper.Callback<ClockInRecordInfo>() {
            @Override
            public void onSuccess(ClockInRecordInfo info) {
                EventBus.getDefault().post(new WorkSpaceEvent.ClockInRecordInfoEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new WorkSpaceEvent.ClockInRecordInfoEvent(false, errCode, null));
            }
        });
    }

    /**
     * 查询 考勤日历明细
     *
     * @param start
     * @param end
     */
    public void queryCalendarDetailRecord(String start, String end) {
        // start and end are sent unchanged as attDateStart and attDateEnd. Their format is not
        // checked here.
        Map map = new HashMap();
        map.put("attDateStart", start);
        map.put("attDateEnd", end);
        taskDispatcher.getHttpClientHelper().post(GETWAY_WORKSPACE_GET_CALENDAR_DETAILS_DATA, map, new HttpClientHelper.Callback<CalendarDetailRecordInfo>() {
            @Override
            public void onSuccess(CalendarDetailRecordInfo info) {
                EventBus.getDefault().post(new WorkSpaceEvent.calendarDetailRecordInfoEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                EventBus.getDefault().post(new WorkSpaceEvent.calendarDetailRecordInfoEvent(false, errCode, null));
            }
        });
    }

    /**
     * 查询正在开会和即将参加会议
     *
     * @param callback
     */
    public void requestMeetingStartAndFutureRecords(HttpClientHelper.Callback callback) {
        // From here on, methods pass the caller's callback through and skip the request when
        // taskDispatcher is null. In that case the callback is never called.
        HashMap<String, String> params = new HashMap<>();
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_STARTING_RECORD, params, callback);
        }
    }

    /**
     * 查询历史会议
     *
     * @param pageNum
     * @param pageSize
     * @param callback
     */
    public void requestMeetingHistories(int pageNum, int pageSize, HttpClientHelper.Callback callback) {
        Map<String, String> params = new HashMap<>();
        // The ints become strings by concatenation; for example, pageNum 2 is sent as "2".
        params.put("pageNum", "" + pageNum);
        params.put("pageSize", "" + pageSize);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_HISTORIES, params, callback);
        }
    }

    /**
     * 查询邀请会议列表
     */
    public void requestMeetingInviteRoomsList(HttpClientHelper.Callback callback) {
        HashMap<String, String> params = new HashMap<>();
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_INVITE_ROOMS_LIST, params, callback);
        }
    }

    /**
     * 邀请在线会议成员
     */
    public void requestMeetingInviteRooms(String[] laginIds, String meetingId, HttpClientHelper.Callback callback) {
        Map params = new HashMap<>();
        // A raw Map is used, so the String[] of login ids can sit beside the String mrId.
        params.put("loginIds", laginIds);
        params.put("mrId", meetingId);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().post(GETWAY_ONLINE_MEETING_INVITE_ROOMS, params, callback);
        }
    }

    // ---------------------------------------------------- With Meeting start -----------------------------------------------------------------//

    /**
     * 创建云会议并开会
     *
     * @param title    会议主题
     * @param callback
     */
    public void startOnlineMeeting(String title, HttpClientHelper.Callback callback) {
        Map params = new HashMap<>();
        params.put("title", title);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().post(GETWAY_ONLINE_MEETING_CREATE, params, callback);
        }
    }

    /**
     * 查询会议信息
     *
     * @param callback
     */
    public void onlineMeetinQuery(String recordId, HttpClientHelper.Callback callback) {
        Map params = new HashMap<>();
        params.put("recordId", recordId);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().post(GETWAY_ONLINE_MEETING_QUERY, params, callback);
        }
    }

    /**
     * 判断入会是否需要密码
     *
     * @param mrId
     * @param callback
     */
    public void joinJudgePwdOnlineMeeting(String mrId, HttpClientHelper.Callback callback) {
        // mrId goes out as a GET parameter. The callback learns whether joinOnlineMeeting will
        // need a password.
        Map<String, String> params = new HashMap<>();
        params.put("mrId", mrId);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_JOIN_JUDGE_PWD, params, callback);
        }
    }

    /**
     * 加入会议
     *
     * @param id       会议id
     * @param pwd      要加入的会议密码
     * @param callback
     */
    public void joinOnlineMeeting(String id, String pwd, HttpClientHelper.Callback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mrId", id);
        // pwd is put into the map as given, even when it is null.
        params.put("pwd", pwd);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_JOIN, params, callback);
        }
    }

    /**
     * 获取正在进行的会议信息
     *
     * @param mrId
     * @param callback
     */
    public void getStartingOnlineMeetingInfo(String mrId, HttpClientHelper.Callback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mrId", mrId);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_INFO, params, callback);
        }
    }

    /**
     * 停会
     *
     * @param mrId
     * @param callback
     */
    public void stopOnlineMeeting(String mrId, HttpClientHelper.Callback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mrId", mrId);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_STOP, params, callback);
        }
    }

    /**
     * 判断用户是否已加入会议
     *
     * @param callback
     */
    public void isOnlineMeetingConnected(HttpClientHelper.Callback callback) {
        HashMap<String, String> params = new HashMap<>();
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_IS_CONNECTED, params, callback);
        }
    }

    // ---------------------------------------------------- With Meeting end -----------------------------------------------------------------//

    /**
     * 开启会议
     *
     * @param callback
     */
    public void startMeeting(HttpClientHelper.Callback callback) {
        Map<String, String> params = new HashMap<>();
        // The title is a fixed literal; callers cannot choose it.
        params.put("title", "会议主题");
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_MEETING_ROOM, params, callback);
        }
    }

    /**
     * 获取笔记云链接
     *
     * @param id          会议id
     * @param meetingType 会议类型
     * @param callback
     */
    public void getCalendarNoteLink(String id, String meetingType, HttpClientHelper.Callback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("meetingType", meetingType);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().get(GETWAY_CALENDAR_NOTE_LINK, params, callback);
        }
    }

    /**
     * 获取墨学院Sso中转链接
     *
     */
    public void getMoxueyuanH5Sso() {
        if (taskDispatcher != null) {
            // The response is taken as a raw String and posted in GetMoxueyuanUrlEvent. Nothing is
            // sent when taskDispatcher is null.
            taskDispatcher.getHttpClientHelper().get(GETWAY_MOXUEYUAN_H5_SSO, new HttpClientHelper.Callback<String>() {
                @Override
                public void onSuccess(String s) {
                    EventBus.getDefault().post(new Event.GetMoxueyuanUrlEvent(true, null, s));
                }

                @Override
                public void onFail(RceErrorCode errCode) {
                    EventBus.getDefault().post(new Event.GetMoxueyuanUrlEvent(false, errCode, null));
                }
            });
        }
    }

    /**
     * 支持拼接 tiket url
     * @param url
     * @return
     */
    public String concatTiketUrl(String url, String appSecret)  {
        // A null or empty url returns null instead of a URL.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url);
        // The separator depends on whether url already contains a '?'. "/page" becomes
        // "/page?app_secret=" plus appSecret, while "/page?x=1" becomes "/page?x=1&app_secret="
        // plus appSecret. appSecret is appended as given, with no URL encoding.
        if (url.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        sb.append("app_secret=");
        sb.append(appSecret);
        return sb.toString();
    }

    /**
     * Receives re-login notices from onReLogin, always on the dispatcher's UI handler.
     */
    public interface LoginStateObserver extends ITaskObserver {
        public abstract void onReLogin(ReLoginType type);
    }
}
