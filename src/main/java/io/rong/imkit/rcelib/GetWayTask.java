/*
 * Serves as the single shared client for the app's gateway HTTP endpoints: login tickets,
 * workspace home data, online and conversation meetings, calendar note links and a learning-portal
 * SSO URL. Each request method checks the inherited taskDispatcher, builds a parameter map, and
 * sends a GET or POST to one of the path constants through the dispatcher's HTTP helper. Most
 * meeting methods wrap the caller's callback and skip it when it is null.
 * isOnlineMeetingConnected, meetingOperateRecord and loginGetWayTicket instead pass theirs
 * straight to the helper. The workspace queries and the SSO lookup publish a success-or-failure
 * event instead of taking a callback. When taskDispatcher is null, only loginGetWayTicket reports
 * an error; every other method returns without a callback or event.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.text.TextUtils;

import io.rong.imkit.R;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.CalendarNoteLinkInfo;
import io.rong.imkit.model.MeetingEvaluationPopupInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.meeting.MeetingEvent;
import io.rong.imkit.model.meeting.OnlineMeetingHistories;
import io.rong.imkit.model.meeting.OnlineMeetingRecord;
import io.rong.imkit.model.meeting.SmartRoomsInfo;
import io.rong.imkit.model.workspace.CalendarDataInfo;
import io.rong.imkit.model.workspace.CalendarDetailRecordInfo;
import io.rong.imkit.model.workspace.ClockInRecordInfo;
import io.rong.imkit.model.workspace.GreetInfo;
import io.rong.imkit.model.workspace.WorkSpaceEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class GetWayTask extends ITask {

    /**
     * These paths begin with a slash and carry no host. The request methods hand one of them to
     * the HTTP helper rather than a full URL.
     */
    private static final String GETWAY_USER_SEND_IMAGE = "/token/sms/image/captcha";//发送图片码
    private static final String GETWAY_USER_SEND_MSGCODE = "/token/sms/send";//发送短信码
    private static final String GETWAY_USER_LOGIN_MSGCODE = "/token/sms/login";//验证码登录
    private static final String GETWAY_USER_TEST_LOGIN = "/token/account/login/mock";//账号密码登录 测试环境 内部使用登录,m o c k环境
    private static final String GETWAY_LOGIN_REFRESH_TOKEN_AUTO = "/token/im/login";//redis存的token生成的
    private static final String GETWAY_ACCESS_TICKET = "/token/generate/temEncrypt";
    private static final String GETWAY_MOXUEYUAN_H5_SSO = "/dgt/portal/moxueyuan/h5/sso";
    private static final String GETWAY_USER_LOGOUT = "/token/logout";

    private static final String GETWAY_WORKSPACE_GET_GREET_INFO = "/dgt/portal/commonly/getGreetInfo";//首页问候语
    private static final String GETWAY_WORKSPACE_GET_TODAY_SIGNIN_INFO = "/dgt/portal/attendance/queryClockInRecord";//首页打卡记录
    private static final String GETWAY_WORKSPACE_GET_CALENDAR_DATA = "/dgt/portal/commonly/queryCalendarData";//首页日历
    private static final String GETWAY_WORKSPACE_GET_CALENDAR_DETAILS_DATA = "/dgt/portal/attendance/queryCalendarDetailRecord";//首页日历详情


    //在线会议相关
    private static final String GETWAY_ONLINE_MEETING_INVITE_ROOMS = "/dgt/meeting/cloud/invite/rooms";//邀请会议室
    /**
     * The meeting paths below differ only in their last segments under /dgt/meeting/cloud. Whether
     * a path is used with GET or POST is decided by the method that sends it, not by the constant.
     */
    private static final String GETWAY_ONLINE_MEETING_STARTING_RECORD = "/dgt/meeting/cloud/records";//当前进行的在线会议
    private static final String GETWAY_ONLINE_MEETING_HISTORIES = "/dgt/meeting/cloud/histories";//历史在线会议
    private static final String GETWAY_ONLINE_MEETING_CREATE = "/dgt/meeting/cloud/start";//创建在线会议
    private static final String GETWAY_ONLINE_MEETING_JOIN = "/dgt/meeting/cloud/join";//加入会议
    private static final String GETWAY_ONLINE_MEETING_JOIN_JUDGE_PWD = "/dgt/meeting/cloud/judge-join-pwd";//判断加入会议是否需要密码
    private static final String GETWAY_ONLINE_MEETING_INFO = "/dgt/meeting/cloud/info";//获取会议实际状态(是否正在开会)
    private static final String GETWAY_ONLINE_MEETING_STOP = "/dgt/meeting/cloud/stop";//结束会议
    private static final String GETWAY_ONLINE_MEETING_INVITE_ROOMS_LIST = "/dgt/meeting/cloud/invite/rooms";//邀请成员列表
    private static final String GETWAY_ONLINE_MEETING_QUERY = "/dgt/meeting/cloud/query";//根据recodrdId获取onlineMeetingInfo
    private static final String GETWAY_ONLINE_MEETING_IS_CONNECTED = "/dgt/meeting/cloud/is-start";//是否连接中
    private static final String GETWAY_ONLINE_MEETING_CHECK_IS_EVALUTION = "/dgt/meeting/cloud/checkEvaluationPopup";//获取是否需要评价会议

    /**
     * Paths under /dgt/meeting/conversation and /dgt/meeting/calendar serve the non-cloud meeting
     * calls further down, separate from the cloud group above.
     */
    private static final String GETWAY_MEETING_ROOM = "/dgt/meeting/conversation/room";//获取合背会议id和密码or获取是否正在开会
    private static final String GETWAY_MEETING_OPERATE_RECORD = "/dgt/meeting/conversation/operate";//插入会议action
    private static final String GETWAY_CALENDAR_NOTE_LINK = "/dgt/meeting/calendar/note/link";

    /**
     * Adds nothing to the parent's initialization. The taskDispatcher and context fields that
     * every request reads are inherited and are not assigned in this class.
     */
    @Override
    protected void onInit(Application application, TaskDispatcher taskDispatcher) {
        super.onInit(application, taskDispatcher);
    }

    /**
     * Private, so the holder class below creates the only instance.
     */
    private GetWayTask() {

    }

    /**
     * The holder is initialized by the JVM on the first getInstance call, so the instance is
     * created lazily and exactly once, and every caller gets the same object.
     */
    private static class INSTANCE {
        private static GetWayTask instance = new GetWayTask();
    }

    public static GetWayTask getInstance() {
        return INSTANCE.instance;
    }


    /**
     * 集团登陆成功后通过getway获取票据
     *
     * @param url
     */
    public void loginGetWayTicket(String url, Callback<String> callBack) {
        // Unlike every other method here, a missing dispatcher is reported to the callback as
        // TASK_DISPATCHER_NULL instead of being dropped without notice.
        if (null == taskDispatcher) {
            if (null != callBack) {
                callBack.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // Posts with no parameter map and gives the callback to the helper unwrapped, so the
        // ticket arrives as the String typed by Callback<String>.
        taskDispatcher.getHttpClientHelper().post(GETWAY_ACCESS_TICKET, callBack);
    }

    /**
     * 查询 日历数据. The result is posted on the kit's event bus (io.rong.eventbus), where the workspace
     * screens wait for it.
     */
    public void queryCalendarData() {
        // With no dispatcher no event is posted at all, so a screen waiting for CalendarDataEvent
        // gets neither success nor failure.
        if (taskDispatcher == null) {
            return;
        }
        taskDispatcher.getHttpClientHelper().get(GETWAY_WORKSPACE_GET_CALENDAR_DATA, new Callback<CalendarDataInfo>() {
            @Override
            public void onSuccess(CalendarDataInfo info) {
                // The success event carries true, a null error and the payload. The failure branch
                // mirrors it with false, the error code and a null payload, so subscribers should
                // check the flag before reading either field.
                io.rong.eventbus.EventBus.getDefault().post(new WorkSpaceEvent.CalendarDataEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                io.rong.eventbus.EventBus.getDefault().post(new WorkSpaceEvent.CalendarDataEvent(false, errCode, null));
            }
        });
    }

    /**
     * 查询 问候语. The result is posted on the kit's event bus (io.rong.eventbus), where the workspace
     * screens wait for it.
     */
    public void queryGreetInfo() {
        if (taskDispatcher == null) {
            return;
        }
        // Same event pattern as the calendar query, using GET with no parameters and publishing
        // GreetInfoEvent.
        taskDispatcher.getHttpClientHelper().get(GETWAY_WORKSPACE_GET_GREET_INFO, new Callback<GreetInfo>() {
            @Override
            public void onSuccess(GreetInfo info) {
                io.rong.eventbus.EventBus.getDefault().post(new WorkSpaceEvent.GreetInfoEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                io.rong.eventbus.EventBus.getDefault().post(new WorkSpaceEvent.GreetInfoEvent(false, errCode, null));
            }
        });
    }

    /**
     * 查询 打卡（考勤）信息. The result is posted on the kit's event bus (io.rong.eventbus), where the workspace
     * screens wait for it.
     */
    public void queryClockInRecord() {
        if (taskDispatcher == null) {
            return;
        }
        // Uses POST with no parameters, while the greeting and calendar queries use GET for the
        // same kind of parameterless lookup.
        taskDispatcher.getHttpClientHelper().post(GETWAY_WORKSPACE_GET_TODAY_SIGNIN_INFO, new Callback<ClockInRecordInfo>() {
            @Override
            public void onSuccess(ClockInRecordInfo info) {
                io.rong.eventbus.EventBus.getDefault().post(new WorkSpaceEvent.ClockInRecordInfoEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                io.rong.eventbus.EventBus.getDefault().post(new WorkSpaceEvent.ClockInRecordInfoEvent(false, errCode, null));
            }
        });
    }

    /**
     * 查询 考勤日历明细 from start to end. The result is posted on the kit's event bus (io.rong.eventbus), where the workspace
     * screens wait for it.
     */
    public void queryCalendarDetailRecord(String start, String end) {
        if (taskDispatcher == null) {
            return;
        }
        // start and end are sent as given under attDateStart and attDateEnd. No format or ordering
        // check is made here, so a reversed range reaches the server unchanged.
        Map<String, Object> params = new HashMap<>();
        params.put("attDateStart", start);
        params.put("attDateEnd", end);
        taskDispatcher.getHttpClientHelper().post(GETWAY_WORKSPACE_GET_CALENDAR_DETAILS_DATA, params, new Callback<CalendarDetailRecordInfo>() {
            @Override
            public void onSuccess(CalendarDetailRecordInfo info) {
                io.rong.eventbus.EventBus.getDefault().post(new WorkSpaceEvent.calendarDetailRecordInfoEvent(true, null, info));
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                io.rong.eventbus.EventBus.getDefault().post(new WorkSpaceEvent.calendarDetailRecordInfoEvent(false, errCode, null));
            }
        });
    }

    /**
     * 请求正在进行和将要开始的会议列表
     *
     * @param callback
     */
    public void requestMeetingStartAndFutureRecords(SimpleResultCallback<OnlineMeetingRecord> callback) {
        // The map stays empty. It is built before the dispatcher check and simply discarded when
        // that check returns.
        Map params = new HashMap();
        if (null == taskDispatcher) {
            return;
        }
        taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_STARTING_RECORD, params, new Callback<OnlineMeetingRecord>() {
            @Override
            public void onSuccess(OnlineMeetingRecord onlineMeetingRecord) {
                // Forwards the OnlineMeetingRecord unchanged. Nothing is cached, so each call
                // makes a fresh request.
                if (null != callback) {
                    callback.onSuccess(onlineMeetingRecord);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callback) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 请求历史会议列表
     *
     * @param currentPage
     * @param pageSize
     * @param callback
     */
    public void requestMeetingHistories(int currentPage, int pageSize, SimpleResultCallback<List<OnlineMeetingHistories>> callback) {
        Map params = new HashMap();
        // Paging values are sent as strings, so currentPage 2 and pageSize 20 become pageNum "2"
        // and pageSize "20". No range check is made, so zero or negative values go out as they
        // are.
        params.put("pageNum", "" + currentPage);
        params.put("pageSize", "" + pageSize);
        if (null == taskDispatcher) {
            return;
        }
        taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_HISTORIES, params, new Callback<List<OnlineMeetingHistories>>() {
            @Override
            public void onSuccess(List<OnlineMeetingHistories> onlineMeetingHistories) {
                if (null != callback) {
                    callback.onSuccess(onlineMeetingHistories);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callback) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 获取在线会议邀请的会议室列表
     *
     * @param callback
     */
    public void requestMeetingInviteRoomsList(SimpleResultCallback<List<SmartRoomsInfo>> callback) {
        Map params = new HashMap();
        if (null == taskDispatcher) {
            return;
        }
        // Shares its path with requestMeetingInviteRooms. Here a GET lists the rooms, while that
        // method POSTs to the same path to invite.
        taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_INVITE_ROOMS, params, new Callback<List<SmartRoomsInfo>>() {
            @Override
            public void onSuccess(List<SmartRoomsInfo> smartRoomsInfos) {
                if (null != callback) {
                    callback.onSuccess(smartRoomsInfos);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callback) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 邀请会议室
     *
     * @param loginIds
     * @param mrId
     */
    public void requestMeetingInviteRooms(String[] loginIds, String mrId, SimpleResultCallback<Boolean> callback) {
        Map params = new HashMap();
        // loginIds goes into the map as a String array, so how it is encoded on the wire depends
        // on how the HTTP helper serializes arrays.
        params.put("loginIds", loginIds);
        params.put("mrId", mrId);
        if (null == taskDispatcher) {
            return;
        }
        // A POST to the same path that requestMeetingInviteRoomsList reads with GET. The server's
        // Boolean answer is forwarded unchanged.
        taskDispatcher.getHttpClientHelper().post(GETWAY_ONLINE_MEETING_INVITE_ROOMS, params, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (null != callback) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callback) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 发起在线会议
     *
     * @param subject
     * @param groupshareid
     * @param callBack
     */
    public void startOnlineMeeting(String subject, String groupshareid, Callback<MeetingEvent.StartOnlineMeetingResp> callBack) {
        Map params = new HashMap();
        // subject is sent as title and groupshareid as teamsGroupId. Either may be null, since
        // HashMap accepts null values.
        params.put("title", subject);
        params.put("teamsGroupId", groupshareid);
        if (null == taskDispatcher) {
            return;
        }
        taskDispatcher.getHttpClientHelper().post(GETWAY_ONLINE_MEETING_CREATE, params, new Callback<MeetingEvent.StartOnlineMeetingResp>() {
            @Override
            public void onSuccess(MeetingEvent.StartOnlineMeetingResp startOnlineMeetingResp) {
                if (null != callBack) {
                    callBack.onSuccess(startOnlineMeetingResp);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callBack) {
                    callBack.onFail(errorCode);
                }
            }
        });
    }


    /**
     * Looks up meeting info by recordId with a POST, while getStartingOnlineMeetingInfo asks by
     * mrId with a GET. Both deliver MeetingEvent.OnlineMeetingInfo.
     */
    public void onlineMeetinQuery(String recordId, Callback<MeetingEvent.OnlineMeetingInfo> callBack) {
        Map params = new HashMap();
        params.put("recordId", recordId);
        if (null == taskDispatcher) {
            return;
        }
        taskDispatcher.getHttpClientHelper().post(GETWAY_ONLINE_MEETING_QUERY, params, new Callback<MeetingEvent.OnlineMeetingInfo>() {
            @Override
            public void onSuccess(MeetingEvent.OnlineMeetingInfo onlineMeetingInfo) {
                if (null != callBack) {
                    callBack.onSuccess(onlineMeetingInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callBack) {
                    callBack.onFail(errorCode);
                }
            }
        });
    }


    /**
     * Asks by mrId whether joining needs a password. The Boolean is forwarded unchanged, so
     * callers decide what pwd, if any, to pass to joinOnlineMeeting.
     */
    public void joinJudgePwdOnlineMeeting(String meetingId, Callback<Boolean> callBack) {
        Map<String, String> params = new HashMap();
        params.put("mrId", meetingId);
        if (null == taskDispatcher) {
            return;
        }
        taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_JOIN_JUDGE_PWD, params, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (null != callBack) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callBack) {
                    callBack.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 加入已经开始会议
     *
     * @param meetingId
     * @param meetingJoinPwd
     * @param callBack
     */
    public void joinOnlineMeeting(String meetingId, String meetingJoinPwd, Callback<MeetingEvent.JoinOnlineMeetingResp> callBack) {
        Map<String, String> params = new HashMap();
        params.put("mrId", meetingId);
        // pwd is put into the map even when it is null, since HashMap accepts null values. What is
        // then sent for it is up to the HTTP helper.
        params.put("pwd", meetingJoinPwd);
        if (null == taskDispatcher) {
            return;
        }
        // Joining is a GET, so the mrId and pwd values travel as query parameters handled by the
        // helper.
        taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_JOIN, params, new Callback<MeetingEvent.JoinOnlineMeetingResp>() {
            @Override
            public void onSuccess(MeetingEvent.JoinOnlineMeetingResp joinOnlineMeetingResp) {
                if (null != callBack) {
                    callBack.onSuccess(joinOnlineMeetingResp);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callBack) {
                    callBack.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 判断会议是否正在进行中
     *
     * @param meetingId
     */
    public void getStartingOnlineMeetingInfo(String meetingId, Callback<MeetingEvent.OnlineMeetingInfo> callback) {
        Map<String, String> params = new HashMap();
        params.put("mrId", meetingId);
        if (null == taskDispatcher) {
            return;
        }
        // Queries by mrId whether the meeting is running and forwards the OnlineMeetingInfo as
        // received.
        taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_INFO, params, new Callback<MeetingEvent.OnlineMeetingInfo>() {
            @Override
            public void onSuccess(MeetingEvent.OnlineMeetingInfo onlineMeetingInfo) {
                if (null != callback) {
                    callback.onSuccess(onlineMeetingInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callback) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * 结束在线会议
     *
     * @param meetingId
     */
    public void stopOnlineMeeting(String meetingId, Callback<Boolean> callBack) {
        Map<String, String> params = new HashMap();
        params.put("mrId", meetingId);
        if (null == taskDispatcher) {
            return;
        }
        // Ending a meeting is requested with a GET carrying only mrId. The Boolean result is
        // forwarded to the callback unchanged.
        taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_STOP, params, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (null != callBack) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callBack) {
                    callBack.onFail(errorCode);
                }
            }
        });
    }



    /**
     * Takes a raw Callback and an empty map. The callback reaches the helper unwrapped, so its
     * result type is whatever the helper produces, and a null callback is not filtered here.
     */
    public void isOnlineMeetingConnected(Callback callBack) {
        HashMap<String, String> params = new HashMap();
        if (null == taskDispatcher) {
            return;
        }
        taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_IS_CONNECTED, params, callBack);
    }

/** ******************************************* 合背会议相关接口  */


    /**
     * 发起合背会议 或恢复未完成的合背会议
     *
     * @param roomId
     * @param callBack
     */
    public void startMeeting(String roomId, Callback<MeetingEvent.StartMeetingEvent.MeetingInfo> callBack) {
        Map<String, String> params = new HashMap();
        // The title is read from a string resource through the inherited context before the
        // dispatcher check, and roomId is sent under the key answerName.
        params.put("title", context.getString(R.string.qf_txt_meeting_topic));
        params.put("answerName", roomId);
        if (null == taskDispatcher) {
            return;
        }
        // The same GET either starts a meeting or resumes an unfinished one, per the Javadoc. The
        // caller cannot tell which from the call, only from the returned MeetingInfo.
        taskDispatcher.getHttpClientHelper().get(GETWAY_MEETING_ROOM, params, new Callback<MeetingEvent.StartMeetingEvent.MeetingInfo>() {
            @Override
            public void onSuccess(MeetingEvent.StartMeetingEvent.MeetingInfo meetingInfo) {
                if (null != callBack) {
                    callBack.onSuccess(meetingInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callBack) {
                    callBack.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 上报会议端的操作type
     *
     * @param recordId
     * @param operateType
     * @param callBack
     */
    public void meetingOperateRecord(int recordId, int operateType, Callback callBack) {
        Map<String, String> params = new HashMap();
        // Both ints are sent as decimal strings, so recordId 15 and operateType 2 become "15" and
        // "2". The raw callback goes to the helper unwrapped.
        params.put("recordId", "" + recordId);
        params.put("operateType", "" + operateType);
        if (null == taskDispatcher) {
            return;
        }
        taskDispatcher.getHttpClientHelper().post(GETWAY_MEETING_OPERATE_RECORD, params, callBack);
    }


    public void getCalendarNoteLink(String uniqueCode, String meetingType, Callback<CalendarNoteLinkInfo> callback) {
        Map<String, String> params = new HashMap();
        // uniqueCode is sent under the key id, alongside meetingType. The CalendarNoteLinkInfo
        // reply is forwarded unchanged.
        params.put("id", uniqueCode);
        params.put("meetingType", meetingType);
        if (null == taskDispatcher) {
            return;
        }
        taskDispatcher.getHttpClientHelper().get(GETWAY_CALENDAR_NOTE_LINK, params, new Callback<CalendarNoteLinkInfo>() {
            @Override
            public void onSuccess(CalendarNoteLinkInfo calendarNoteLinkInfo) {
                if (null != callback) {
                    callback.onSuccess(calendarNoteLinkInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callback) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    public void checkEvaluationPopup(String mrId, SimpleResultCallback<MeetingEvaluationPopupInfo> callback) {
        Map<String, String> params = new HashMap();
        // Asks by mrId whether an evaluation popup applies. The MeetingEvaluationPopupInfo reaches
        // a SimpleResultCallback, which is skipped when it is null.
        params.put("mrId", mrId);
        if (null == taskDispatcher) {
            return;
        }
        taskDispatcher.getHttpClientHelper().get(GETWAY_ONLINE_MEETING_CHECK_IS_EVALUTION, params, new Callback<MeetingEvaluationPopupInfo>() {
            @Override
            public void onSuccess(MeetingEvaluationPopupInfo onlineMeetingInfo) {
                if (null != callback) {
                    callback.onSuccess(onlineMeetingInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callback) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * 获取墨学园H5 url
     */
    public void getMoxueyuanH5Sso(String uuid) {
        // With no dispatcher no event is posted, so a subscriber waiting for this uuid hears
        // nothing.
        if (null == taskDispatcher) {
            return;
        }
        // uuid is not part of the request. It is copied into the event in both branches, which
        // lets a subscriber tell which request a reply belongs to.
        taskDispatcher.getHttpClientHelper().get(GETWAY_MOXUEYUAN_H5_SSO, new Callback<String>() {
            @Override
            public void onSuccess(String moxueyuanUrl) {
                // Posts on the org.greenrobot EventBus, not the io.rong.eventbus used by the
                // workspace queries, so subscribers must register with this bus to receive
                // GetMoxueyuanUrlEvent.
                EventBus.getDefault().post(new RouterEvent.GetMoxueyuanUrlEvent(true, null, moxueyuanUrl, uuid));
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                EventBus.getDefault().post(new RouterEvent.GetMoxueyuanUrlEvent(false, errorCode, null, uuid));
            }
        });
    }

    /**
     * Appends the ticket as the app_secret query parameter. With ticket "t", url "p" gives
     * "p?app_secret=t" and url "p?a=1" gives "p?a=1&app_secret=t".
     */
    public String concatTiketUrl(String url, String ticket) {
        // A null or empty url yields null rather than a bare "?app_secret=" string.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        StringBuilder urlBuilder = new StringBuilder(url);
        // Any question mark counts, wherever it appears, and only decides the separator. The
        // ticket is appended without URL encoding, and a null ticket becomes the text null.
        if (url.contains("?")) {
            urlBuilder.append("&");
        } else {
            urlBuilder.append("?");
        }
        urlBuilder.append("app_secret=").append(ticket);
        return urlBuilder.toString();
    }

}
