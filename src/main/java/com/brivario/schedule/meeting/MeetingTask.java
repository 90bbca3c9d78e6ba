/*
 * Wraps the meeting, meeting-room and schedule server calls behind one shared instance. Each
 * public method builds its parameters, usually as a map, hands them to the IMeetingService
 * Retrofit proxy and enqueues the call asynchronously. Most results are not returned to the
 * caller. Instead they are posted on the default EventBus as a MeetingEvent or feedback event
 * carrying a success flag and either the payload or the error code and message, so screens learn
 * of outcomes by subscribing. A few overloads take a ResultCallBack and pass the result straight
 * to it. getInstance must run before any request, because it is what creates the shared service
 * proxy every method uses.
 */
package com.brivario.schedule.meeting;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.utils.GsonUtil;

import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.adapter.model.Area;
import com.brivario.schedule.adapter.model.Floor;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingNoteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.MeetingRoomInfo;
import com.brivario.schedule.adapter.model.MeetingUserBusyStates;
import com.brivario.schedule.adapter.model.OnlineMeetingOrderInfo;
import com.brivario.schedule.adapter.model.ReminderInfo;
import com.brivario.schedule.adapter.model.ScheduleEventInfo;
import com.brivario.schedule.adapter.model.ScheduleOrderInfo;
import com.brivario.schedule.net.IMeetingService;
import com.brivario.schedule.utils.ScheduleConst;

import io.rong.imkit.event.actionevent.ReportVideoQualityFeedbackDataEvent;
import io.rong.imkit.model.MeetingCloudConfigInfo;
import io.rong.imkit.model.MeetingFeedbackRulesInfo;
import io.rong.imkit.model.VideoCallQualityFeedbackErrorDataInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * The instance keeps no per-request state. The only shared state is the static service proxy and
 * the eagerly created singleton, and each request reports back only through the event or callback
 * its own response handler produces.
 */
public class MeetingTask {

    /**
     * Log tag used by the debug output of this class, both with android.util.Log directly and as
     * the second argument to SLog.
     */
    protected static final String TAG = "MeetingTask";

    /**
     * Time part paired with a date when a query covers whole days. The start and end dates are
     * each passed with this string to TimeUtil.convertToTimestamp, so the two bounds differ only
     * by their dates.
     */
    protected static final String ZERO_TIME = "00:00:00";
    /**
     * Shared Retrofit proxy used by every request method. It stays null until the first
     * getInstance call and is replaced by a freshly created proxy on every later call.
     */
    private static IMeetingService iMeetingService;
    /**
     * Created when the class loads, so getInstance always hands back this same object no matter
     * how many times it is called.
     */
    private static MeetingTask task = new MeetingTask();

    /**
     * Builds a new RetrofitClient and service proxy on every call before returning the singleton.
     * Callers should therefore obtain the instance through here: an instance reached any other way
     * before getInstance has ever run would find iMeetingService still null and fail on its first
     * request.
     */
    public static MeetingTask getInstance() {
        RetrofitClient retrofitClient = RetrofitClient.newInstance();
        iMeetingService = retrofitClient.createService(IMeetingService.class);
        return task;
    }

    /**
     * Fetches the user's schedule for a date range and posts a ScheduleEvent rather than returning
     * the list. Both bounds are built from their date plus ZERO_TIME, so only the dates decide the
     * range.
     */
    public void requestScheduleList(String startDate, String endDate, String userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("userName", userId);
        // version 1 travels with the timestamp keys here and in the other timestamp-based
        // requests. The older callback overload of this method sends neither version nor
        // timestamps.
        map.put("version", 1);
        map.put("startTimestamp", TimeUtil.convertToTimestamp(startDate, ZERO_TIME));
        map.put("endTimestamp", TimeUtil.convertToTimestamp(endDate, ZERO_TIME));
        iMeetingService.requestScheduleList(map).enqueue(new ResultCallBack<List<ScheduleEventInfo>>() {
            @Override
            public void onResponse(List<ScheduleEventInfo> list) {
                // A successful call with no body posts nothing, so a subscriber waiting for
                // ScheduleEvent gets no signal at all for that request.
                if (list == null) {
                    return;
                }
                android.util.Log.d(TAG, "更新日程onResponse: " + GsonUtil.getInstance().objToJson(list));
                EventBus.getDefault().post(new MeetingEvent.ScheduleEvent(true, list));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                // Failures post the same event type with false plus the server's error code and
                // message, so one subscriber method handles both outcomes and must check the flag.
                EventBus.getDefault().post(new MeetingEvent.ScheduleEvent(false, result.errorCode, result.errorMsg));
            }
        });
    }


    /**
     * Searches rooms by area, floor and name for one booking slot and posts the matches as a
     * MeetingRooms event.
     */
    public void requestMeetingRooms(String areaId, String floorId, String roomName, String bookingDate, String startTime, String endTime) {
        Map<String, Object> map = new HashMap<>();
        map.put("areaId", areaId);
        map.put("floorId", floorId);
        map.put("roomName", roomName);
        map.put("version", 1);
        map.put("bookingDate", bookingDate);
        // Both ends of the slot use bookingDate, combined with startTime and with endTime
        // respectively, so the date is sent once on its own and twice inside the timestamps.
        map.put("startTimestamp", TimeUtil.convertToTimestamp(bookingDate, startTime));
        map.put("endTimestamp", TimeUtil.convertToTimestamp(bookingDate, endTime));
        iMeetingService.requestMeetingRooms(map).enqueue(new ResultCallBack<List<MeetingRoomInfo>>() {
            @Override
            public void onResponse(List<MeetingRoomInfo> meetingRoomInfos) {
                // A null list on success is dropped without any event, the same as in the other
                // list queries.
                if (meetingRoomInfos == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingRooms(true, meetingRoomInfos));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingRooms(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 预定列表
     */
    public void requestMeetingRoomBookingList(String roomId, String areaId, String floorId, String beginDate, String endDate, boolean bookingFlag) {
        // Booking list for one room. The result is posted as MeetingRoomBookingListInfo, kept
        // apart from the event of requestMeetingRoomListWithBookingInfo even though both use the
        // same endpoint.
        Map<String, Object> map = new HashMap<>();
        map.put("roomId", roomId);
        // areaId and floorId are sent only when non-empty. TextUtils.isEmpty is true for null and
        // for "", so either leaves the key out of the map entirely.
        if (!TextUtils.isEmpty(areaId)) {
            map.put("areaId", areaId);
        }
        if (!TextUtils.isEmpty(floorId)) {
            map.put("floorId", floorId);
        }
        map.put("version", 1);
        // bookingFlag is forwarded unchanged from the caller and sent on every request of this
        // kind.
        map.put("bookingFlag", bookingFlag);
        map.put("startTimestamp", TimeUtil.convertToTimestamp(beginDate, ZERO_TIME));
        map.put("endTimestamp", TimeUtil.convertToTimestamp(endDate, ZERO_TIME));
        // Shares the booking-list endpoint with requestMeetingRoomListWithBookingInfo. The
        // distinct event type means subscribers of one screen do not receive results requested by
        // the other.
        iMeetingService.requestMeetingRoomBookingList(map).enqueue(new ResultCallBack<List<MeetingRoomBookingList>>() {
            @Override
            public void onResponse(List<MeetingRoomBookingList> meetingRoomBookingLists) {
                if (meetingRoomBookingLists == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomBookingListInfo(true, meetingRoomBookingLists));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomBookingListInfo(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * Calls the same endpoint as requestMeetingRoomBookingList, but sends its first argument under
     * the key roomName and always includes areaId and floorId, even when they are null or empty.
     */
    public void requestMeetingRoomListWithBookingInfo(String roomId, String areaId, String floorId, String begin, String end, boolean bookingFlag) {
        Map<String, Object> map = new HashMap<>();
        map.put("roomName", roomId);
        map.put("areaId", areaId);
        map.put("floorId", floorId);
        map.put("version", 1);
        map.put("bookingFlag", bookingFlag);
        map.put("startTimestamp", TimeUtil.convertToTimestamp(begin, ZERO_TIME));
        map.put("endTimestamp", TimeUtil.convertToTimestamp(end, ZERO_TIME));
        // The full request map is logged as JSON before sending, and the response list is logged
        // again on success.
        android.util.Log.d(TAG, "会议室requestMeetingRoomListWithBookingInfo: " + GsonUtil.getInstance().objToJson(map));

        iMeetingService.requestMeetingRoomBookingList(map).enqueue(new ResultCallBack<List<MeetingRoomBookingList>>() {
            @Override
            public void onResponse(List<MeetingRoomBookingList> list) {
                if (list == null) {
                    return;
                }
                android.util.Log.d(TAG, "会议室onResponse: " + GsonUtil.getInstance().objToJson(list));

                // Posted as MeetingRoomListWithBookingInfo, so only subscribers of that type see
                // this result.
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomListWithBookingInfo(true, list));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomListWithBookingInfo(false, result.errorCode, result.errorMsg));
            }
        });
    }


    /**
     * 日程列表
     *
     * @param beginDate 开始日期
     * @param endDate   结束日期
     * @param userId    用户名
     * @param callBack  回调
     */
    public void requestScheduleList(String beginDate, String endDate, String userId, ResultCallBack<List<ScheduleEventInfo>> callBack) {
        // Callback overload of the schedule query. It sends the raw date strings under beginDate
        // and endDate with no version or timestamp keys, and hands the result straight to the
        // caller's callback instead of posting an event.
        Map<String, Object> map = new HashMap<>();
        map.put("beginDate", beginDate);
        map.put("endDate", endDate);
        map.put("userName", userId);
        iMeetingService.requestScheduleList(map).enqueue(callBack);
    }


    /**
     * 预定列表
     */
    public void requestMeetingRoomListWithBookingInfo(String roomId, String areaId, String floorId, String begin, String end, boolean bookingFlag, ResultCallBack<List<MeetingRoomBookingList>> callBack) {
        // Callback overload of the booking query. It sends begin and end as plain strings rather
        // than timestamps, omits version, and leaves the result entirely to the caller's callback.
        Map<String, Object> map = new HashMap<>();
        map.put("roomName", roomId);
        map.put("areaId", areaId);
        map.put("floorId", floorId);
        map.put("begin", begin);
        map.put("end", end);
        map.put("bookingFlag", bookingFlag);
        iMeetingService.requestMeetingRoomBookingList(map).enqueue(callBack);
    }


    /**
     * 获取日程详情
     */
    public void requestScheduleOrderInfo(String rceUid, int sourceType, String meetingUid) {
        // Dispatches on sourceType. Schedule items go to the schedule detail endpoint with rceUid
        // only, meeting items go to the meeting detail endpoint with meetingUid as well, and any
        // other value sends nothing and posts no event.
        if (sourceType == MeetingEnum.SOURCE_TYPE_SCHEDULE.code) {
            requestScheduleOrderInfo(rceUid);
        } else if (sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code) {
            requestMeetingOrderInfo(rceUid, meetingUid);
        }
    }

    /**
     * Builds the full URL from the configured server address with rceUid as the last path segment,
     * so a uid of abc ends the path in /detail/abc. The result is posted as GetScheduleInfo, and a
     * null body posts nothing.
     */
    private void requestScheduleOrderInfo(String rceUid) {
        String format = String.format(ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/dgt/calendar/schedule/detail/%s", rceUid);
        iMeetingService.requestScheduleOrderInfo(format).enqueue(new ResultCallBack<ScheduleOrderInfo>() {
            @Override
            public void onResponse(ScheduleOrderInfo ScheduleOrderInfo) {
                if (ScheduleOrderInfo == null) {
                    return;
                }
                SLog.d("Teams-Log", TAG, "点击通知消息 日程明细请求成功");
                EventBus.getDefault().post(new MeetingEvent.GetScheduleInfo(true, ScheduleOrderInfo));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                SLog.d("Teams-Log", TAG, "点击通知消息 日程明细请求失败");
                EventBus.getDefault().post(new MeetingEvent.GetScheduleInfo(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * Same pattern as the schedule detail call, but on the meeting calendar path, with meetingUid
     * passed as a separate service argument. Results arrive as GetMeetingScheduleInfo.
     */
    private void requestMeetingOrderInfo(String rceUid, String meetingUid) {
        String format = String.format(ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/dgt/meeting/calendar/info/%s", rceUid);
        iMeetingService.requestMeetingOrderInfo(format, meetingUid).enqueue(new ResultCallBack<MeetingOrderInfo>() {
            @Override
            public void onResponse(MeetingOrderInfo MeetingOrderInfo) {
                if (MeetingOrderInfo == null) {
                    return;
                }
                SLog.d("Teams-Log", TAG, "点击通知消息 会议明细请求成功");
                EventBus.getDefault().post(new MeetingEvent.GetMeetingScheduleInfo(true, MeetingOrderInfo));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                SLog.d("Teams-Log", TAG, "点击通知消息 会议明细请求失败");
                EventBus.getDefault().post(new MeetingEvent.GetMeetingScheduleInfo(false, result.errorCode, result.errorMsg));
            }
        });
    }


    /**
     * 取消预定会议
     */
    public void requestCandelMeetingOrder(MeetingOrderInfo meetingBooking, boolean cancelLoop) {
        // Chooses the cancel endpoint from the meeting type. cancelLoop reaches only the offline
        // room path, a type matching neither code sends nothing, and meetingBooking must not be
        // null because its type is read first.
        if (meetingBooking.getMeetingType() == MeetingEnum.MEETING_TYPE_OFFLINE.code) {
            requestCancelMeetingRoomOrder(meetingBooking, cancelLoop);
        } else if (meetingBooking.getMeetingType() == MeetingEnum.MEETING_TYPE_ONLINE.code) {
            requestCancelOnlineMeetingOrder(meetingBooking);
        }
    }

    /**
     * 取消日程接口
     */
    public void requestCandelScheduleOrder(int scheduleId) {
        // The int id is formatted through %s, so an id of 42 becomes the final path segment 42.
        String format = String.format(ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/dgt/calendar/schedule/delete/%s", scheduleId);
        iMeetingService.requestScheduleOrderDelete(format).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object Object) {
                // The response body is ignored: any success posts ScheduleOrderCancel(true).
                EventBus.getDefault().post(new MeetingEvent.ScheduleOrderCancel(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.ScheduleOrderCancel(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * Offline cancel sends the meeting id under id, plus the cancelLoop flag taken from the
     * caller.
     */
    private void requestCancelMeetingRoomOrder(MeetingOrderInfo meetingBooking, boolean cancelLoop) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", meetingBooking.getMeetingId());
        map.put("cancelLoop", cancelLoop);
        iMeetingService.requestMeetingRoomOrderCancel(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderCancel(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderCancel(false, result.errorCode, result.errorMsg));

            }
        });
    }

    /**
     * Online cancel sends the same meeting id under recordId and has no loop option. Both cancel
     * paths post MeetingOrderCancel, so the subscriber cannot tell which path ran.
     */
    private void requestCancelOnlineMeetingOrder(MeetingOrderInfo meetingBooking) {
        Map<String, Object> map = new HashMap<>();
        map.put("recordId", meetingBooking.getMeetingId());
        iMeetingService.requestOnlineMeetingOrderCancel(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderCancel(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderCancel(false, result.errorCode, result.errorMsg));

            }
        });
    }


    /**
     * 预定会议
     *
     * @param meetingBooking 预定数据
     */
    public void requestMeetingOrder(MeetingOrderInfo meetingBooking, int type) {
        // Dispatches booking by meeting type and forwards type, which later selects create or
        // update. An unmatched meeting type sends nothing, and the online branch records an
        // analytics event before delegating.
        if (meetingBooking.getMeetingType() == MeetingEnum.MEETING_TYPE_OFFLINE.code) {
            requestMeetingRoomOrder(meetingBooking, type);
        } else if (meetingBooking.getMeetingType() == MeetingEnum.MEETING_TYPE_ONLINE.code) {
            RadarUtils.getInstance().onEvent("click_rtc_meeting_order");
            requestOnlineMeetingOrder(meetingBooking, type);
        }
    }

    /**
     * 预定日程
     *
     * @param MeetingBooking 预定数据
     */
    public void requestScheduleOrder(MeetingOrderInfo MeetingBooking, int type) {
        // Logs the whole order through its toString before the map is built.
        android.util.Log.d(TAG, "预定requestScheduleOrder: 日程：" + MeetingBooking.toString());

        Map<String, Object> map = new HashMap<>();
        // One map serves both create and update. Only the endpoint chosen further down differs
        // between the two.
        map.put("id", MeetingBooking.getScheduleId());
        map.put("draftNoteId", MeetingBooking.getDraftNoteId());
        map.put("messageId", MeetingBooking.getMessageUid());
        // A null or empty intro is sent as an empty description, so the key is always present with
        // a string value.
        if (!TextUtils.isEmpty(MeetingBooking.getIntro())) {
            map.put("description", MeetingBooking.getIntro());
        } else {
            map.put("description", "");
        }
        List<ScheduleInviteeInfo> invitee = new ArrayList<>();
        // Each invitee is converted with its schedule-specific code and type, stamped with this
        // schedule's id, and given its target id as mdmCode. getInvitee() must return a non-null
        // list, because the enhanced for loop throws on null.
        for (MeetingInviteInfo MeetingInviteInfoInfo : MeetingBooking.getInvitee()) {
            ScheduleInviteeInfo scheduleInviteeInfo = new ScheduleInviteeInfo();
            scheduleInviteeInfo.code = MeetingInviteInfoInfo.codeForSchedue();
            scheduleInviteeInfo.type = MeetingInviteInfoInfo.typeForSchedue();
            scheduleInviteeInfo.name = MeetingInviteInfoInfo.getName();
            scheduleInviteeInfo.scheduleId = MeetingBooking.getScheduleId();
            scheduleInviteeInfo.mdmCode = MeetingInviteInfoInfo.getTargetId();
            invitee.add(scheduleInviteeInfo);
        }
        map.put("memberList", invitee);
        map.put("remindList", MeetingBooking.getRemindList());
        map.put("title", MeetingBooking.getTitle());
        // type is fixed at 1 for every schedule request built here.
        map.put("type", 1);
        // The schedule endpoint receives pushAgainFlag as 1 or 0, whereas both meeting booking
        // requests send it as a boolean.
        map.put("pushAgainFlag", MeetingBooking.isPushAgainFlag() ? 1 : 0);
        map.put("emailCalendarFlag", MeetingBooking.isEmailCalendarFlag());
        map.put("version", 1);
        map.put("startTimestamp", MeetingBooking.getStartTimestamp());
        map.put("endTimestamp", MeetingBooking.getEndTimestamp());

        Call<BaseResult<Object>> call;
        // Only MEETING_CREATE selects the create endpoint. Every other type value goes to update,
        // and each branch records its own analytics event.
        if (type == MeetingEnum.MEETING_CREATE.code) {
            call = iMeetingService.requestScheduleOrder(map);
            RadarUtils.getInstance().onEvent("click_meeting_calendar_add_new");
        } else {
            call = iMeetingService.requestScheduleOrderUpdate(map);
            RadarUtils.getInstance().onEvent("click_schedule_edit");
        }

        call.enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object meetingRooms) {
                // The body is ignored, and success is reported as ScheduleOrder(true) whether the
                // call created or updated.
                EventBus.getDefault().post(new MeetingEvent.ScheduleOrder(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.ScheduleOrder(false, result.errorCode, result.errorMsg));
            }
        });
    }


    /**
     * 预定线下会议请求
     */
    private void requestMeetingRoomOrder(MeetingOrderInfo meetingBooking, int type) {
        // Builds the offline room booking from the order: time range, room, loop settings,
        // reminders and attendees. The same map is shared by create and update.
        Map<String, Object> map = new HashMap<>();
        map.put("version", 1);
        map.put("startTimestamp", meetingBooking.getStartTimestamp());
        map.put("endTimestamp", meetingBooking.getEndTimestamp());
        // Null and empty intro both become "", the same rule the schedule and online paths apply.
        if (!TextUtils.isEmpty(meetingBooking.getIntro())) {
            map.put("intro", meetingBooking.getIntro());
        } else {
            map.put("intro", "");
        }
        List<MeetingInviteeInfo> invitee = new ArrayList<>();
        // Attendees use the meeting-specific id, type and code rather than the schedule variants.
        // getInvitee() must not return null.
        for (MeetingInviteInfo MeetingInviteInfoInfo : meetingBooking.getInvitee()) {
            MeetingInviteeInfo info = new MeetingInviteeInfo();
            info.id = MeetingInviteInfoInfo.idForMeeting();
            info.name = MeetingInviteInfoInfo.getName();
            info.type = MeetingInviteInfoInfo.typeForMeeting();
            info.code = MeetingInviteInfoInfo.codeForMeeting();
            invitee.add(info);
        }
        map.put("invitee", invitee);
        map.put("loopAttr", meetingBooking.getLoopAttr());
        map.put("loopFlag", meetingBooking.isLoopFlag());
        map.put("loopType", meetingBooking.getLoopType());
        // openFlag is always true; no caller value reaches this key.
        map.put("openFlag", true);
        map.put("remindList", meetingBooking.getRemindList());
        map.put("roomId", meetingBooking.getRoomId());
        map.put("title", meetingBooking.getTitle());
        // meetingId is sent for both create and update. Which endpoint receives it depends only on
        // type.
        map.put("meetingId", meetingBooking.getMeetingId());
        map.put("pushAgainFlag", meetingBooking.isPushAgainFlag());
        map.put("emailCalendarFlag", meetingBooking.isEmailCalendarFlag());//是否发送邮件
        map.put("itSupportFlag", meetingBooking.isItSupportFlag());
        map.put("draftNoteId", meetingBooking.getDraftNoteId());
        map.put("messageId", meetingBooking.getMessageUid());

        Call<BaseResult<Object>> call;
        if (type == MeetingEnum.MEETING_CREATE.code) {
            call = iMeetingService.requestMeetingRoomOrder(map);
            RadarUtils.getInstance().onEvent("click_rtc_meeting_room_order");
        } else {
            call = iMeetingService.requestMeetingRoomOrderUpdate(map);
            RadarUtils.getInstance().onEvent("click_rtc_meeting_room_order_update");
        }

        call.enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object meetingRooms) {
                // MeetingOrder is posted here without setType, unlike the online path, which marks
                // its events 1 or 2.
                EventBus.getDefault().post(new MeetingEvent.MeetingOrder(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrder(false, result.errorCode, result.errorMsg));

            }
        });
    }


    /**
     * 预定线上会议请求
     */
    private void requestOnlineMeetingOrder(MeetingOrderInfo meetingBooking, int type) {
        // Builds the online booking. It shares the invitee conversion with the offline path but
        // sends the join password and no room or loop fields.
        Map<String, Object> map = new HashMap<>();
        android.util.Log.d(TAG, "预约requestOnlineMeetingOrder: " + meetingBooking.toString());


        // Online bookings carry their meeting id under id rather than meetingId.
        map.put("id", meetingBooking.getMeetingId());
        map.put("remindList", meetingBooking.getRemindList());
        if (!TextUtils.isEmpty(meetingBooking.getIntro())) {
            map.put("intro", meetingBooking.getIntro());
        } else {
            map.put("intro", "");
        }
        List<MeetingInviteeInfo> invitee = new ArrayList<>();
        for (MeetingInviteInfo MeetingInviteInfoInfo : meetingBooking.getInvitee()) {
            MeetingInviteeInfo info = new MeetingInviteeInfo();
            info.id = MeetingInviteInfoInfo.idForMeeting();
            info.name = MeetingInviteInfoInfo.getName();
            info.type = MeetingInviteInfoInfo.typeForMeeting();
            info.code = MeetingInviteInfoInfo.codeForMeeting();
            invitee.add(info);
        }
        map.put("invitee", invitee);
        map.put("joinPwd", meetingBooking.getVideoMeetingJoinPwd());
        map.put("pushAgainFlag", meetingBooking.isPushAgainFlag());
        map.put("title", meetingBooking.getTitle());
        map.put("emailCalendarFlag", meetingBooking.isEmailCalendarFlag());


        map.put("version", 1);
        map.put("startTimestamp", meetingBooking.getStartTimestamp());
        map.put("endTimestamp", meetingBooking.getEndTimestamp());

        // Create and update expect different response bodies, so each gets its own call and
        // callback type.
        if (type == MeetingEnum.MEETING_CREATE.code) {
            Call<BaseResult<OnlineMeetingOrderInfo>> call = iMeetingService.requestOnlineMeetingOrder(map);
            //radar
            RadarUtils.getInstance().onEvent("click_rtc_meeting_order");
            call.enqueue(new ResultCallBack<OnlineMeetingOrderInfo>() {
                @Override
                public void onResponse(OnlineMeetingOrderInfo meetingRooms) {
                    // Only a non-null body posts success. The event carries the server-assigned
                    // record id, join password and meeting number, with type 1 marking a creation.
                    // A null body posts nothing.
                    if (meetingRooms != null) {
                        MeetingEvent.MeetingOrder MeetingOrder = new MeetingEvent.MeetingOrder(true);
                        MeetingOrder.setType(1);
                        MeetingOrder.setRecordId(meetingRooms.getRecordId());
                        MeetingOrder.setVideoJoinPwd(meetingRooms.getJoinPwd());
                        MeetingOrder.setVideoMeetingNo(meetingRooms.getMeetingNo());
                        EventBus.getDefault().post(MeetingOrder);
                    }
                }

                @Override
                public void onError(ErrorCodeResult result) {
                    // Failure also carries type 1, so the subscriber knows the create request
                    // failed and not an update.
                    MeetingEvent.MeetingOrder MeetingOrder = new MeetingEvent.MeetingOrder(false, result.errorCode, result.errorMsg);
                    MeetingOrder.setType(1);
                    EventBus.getDefault().post(MeetingOrder);
                }
            });
        } else {
            // Update returns no payload the code uses, so the body is ignored.
            Call<BaseResult<Object>> call = iMeetingService.requestOnlineMeetingOrderUpdate(map);
            //radar
            RadarUtils.getInstance().onEvent("click_rtc_meeting_order_update");

            call.enqueue(new ResultCallBack<Object>() {
                @Override
                public void onResponse(Object meetingRooms) {
                    MeetingEvent.MeetingOrder MeetingOrder = new MeetingEvent.MeetingOrder(true);
                    // Type 2 marks an update, and the failure branch below uses the same mark.
                    MeetingOrder.setType(2);
                    EventBus.getDefault().post(MeetingOrder);
                }

                @Override
                public void onError(ErrorCodeResult result) {
                    MeetingEvent.MeetingOrder MeetingOrder = new MeetingEvent.MeetingOrder(false, result.errorCode, result.errorMsg);
                    MeetingOrder.setType(2);
                    EventBus.getDefault().post(MeetingOrder);
                }
            });
        }


    }

    /**
     * 会议质量反馈问题列表及状态信息
     */
    public void requestFeedbackRules() {
        // Fetches the quality-feedback question list. The rules are posted even when the body is
        // null, so a subscriber must handle a success event with null rules.
        iMeetingService.getFeedbackRules().enqueue(new ResultCallBack<MeetingFeedbackRulesInfo>() {
            @Override
            public void onResponse(MeetingFeedbackRulesInfo meetingFeedbackRulesInfo) {
                MeetingEvent.MeetingQualityFeedbackRules rules = new MeetingEvent.MeetingQualityFeedbackRules(true);
                rules.setRulesInfo(meetingFeedbackRulesInfo);
                EventBus.getDefault().post(rules);
            }

            @Override
            public void onError(ErrorCodeResult result) {
                MeetingEvent.MeetingQualityFeedbackRules rules = new MeetingEvent.MeetingQualityFeedbackRules(false, result.errorCode, result.errorMsg);
                EventBus.getDefault().post(rules);
            }
        });
    }

    /**
     * 上送错误问题
     */
    public void reportFeedbackError(VideoCallQualityFeedbackErrorDataInfo bugDataInfo) {
        // A null report returns at once, with no request and no event.
        if (bugDataInfo == null) {
            return;
        }
        // Each field of the report is copied into the map under its own name.
        Map<String, Object> map = new HashMap<>();
        map.put("category", bugDataInfo.getCategory());
        map.put("subcategory", bugDataInfo.getSubcategory());
        map.put("bugFlag", bugDataInfo.getBugFlag());
        map.put("appOs", bugDataInfo.getAppOs());
        map.put("appVersion", bugDataInfo.getAppVersion());
        map.put("meetingType", bugDataInfo.getMeetingType());
        map.put("meetingNo", bugDataInfo.getMeetingNo());
        map.put("checkedBug", bugDataInfo.getCheckedBug());
        map.put("bugDesc", bugDataInfo.getBugDesc());
        iMeetingService.reportFeedbackErrors(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                // Reported through ReportVideoQualityFeedbackDataEvent rather than a MeetingEvent
                // type.
                ReportVideoQualityFeedbackDataEvent event = new ReportVideoQualityFeedbackDataEvent(true);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(ErrorCodeResult result) {
                ReportVideoQualityFeedbackDataEvent event = new ReportVideoQualityFeedbackDataEvent(false, result.errorCode, result.errorMsg);
                EventBus.getDefault().post(event);

            }
        });
    }

    /**
     * 获取区域
     */
    public void requestAreas() {
        // Fetches the list of areas and posts them as MeetingRoomAreas. A null list on success is
        // dropped.
        iMeetingService.requestAreas().enqueue(new ResultCallBack<List<Area>>() {
            @Override
            public void onResponse(List<Area> areas) {
                if (areas == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomAreas(true, areas));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomAreas(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * Relays the result to the given callback instead of the event bus. With a null callback the
     * request still runs but its outcome is dropped, and the body is passed on without a null
     * check.
     */
    public void requestNoSignInPunishInfo(String rceUid, ResultCallBack<NoSignInPunishInfo> callback) {
        iMeetingService.requestNoSignInPunishInfo(rceUid).enqueue(new ResultCallBack<NoSignInPunishInfo>() {
            @Override
            public void onResponse(NoSignInPunishInfo noSignInPunishInfo) {
                if (callback != null) {
                    callback.onResponse(noSignInPunishInfo);
                }
            }

            @Override
            public void onError(ErrorCodeResult result) {
                if (callback != null) {
                    callback.onError(result);
                }
            }
        });
    }


    /**
     * 区域楼层
     */
    public void requestFloors(String areaId) {
        // Fetches the floors of one area, sending only areaId.
        Map<String, Object> map = new HashMap<>();
        map.put("areaId", areaId);
        iMeetingService.requestFloors(map).enqueue(new ResultCallBack<List<Floor>>() {
            @Override
            public void onResponse(List<Floor> floors) {
                if (floors == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomFloors(true, floors));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomFloors(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 获取提醒事件
     */
    public void requestReminderEvents(boolean cloud) {
        Map<String, Object> map = new HashMap<>();
        // cloud is forwarded unchanged as the only parameter.
        map.put("cloud", cloud);
        iMeetingService.requestReminderEvents(map).enqueue(new ResultCallBack<List<ReminderInfo>>() {
            @Override
            public void onResponse(List<ReminderInfo> reminderInfos) {
                if (reminderInfos == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomRemindEvent(true, reminderInfos));

            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingRoomRemindEvent(false, result.errorCode, result.errorMsg));
            }
        });
    }


    public void requestMeetingNoteLink(int id, int type) {
        // Requests the note link for one meeting, sending the id and the meeting type as given.
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("meetingType", type);
        iMeetingService.requestMeetingNoteLink(map).enqueue(new ResultCallBack<MeetingNoteInfo>() {
            @Override
            public void onResponse(MeetingNoteInfo meetingNoteInfo) {
                if (meetingNoteInfo == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingNoteEvent(true, meetingNoteInfo));

            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingNoteEvent(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求离线会议结束
     */
    public void requestOffLineMeetingOver(int meetingRoomId) {
        // Offline end sends the meeting id under id and posts OffLineMeetingOver.
        Map<String, Object> map = new HashMap<>();
        map.put("id", meetingRoomId);
        iMeetingService.requestMeetingEnd(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.OffLineMeetingOver(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.OffLineMeetingOver(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求在线会议结束
     */
    public void requestOnLineMeetingOver(int meetingRoomId) {
        Map<String, Object> map = new HashMap<>();
        // Online end sends the id under mrId and posts OnLineMeetingOver instead.
        map.put("mrId", meetingRoomId);
        iMeetingService.requestOnlineMeetingEnd(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.OnLineMeetingOver(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.OnLineMeetingOver(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求会议接受
     */
    public void requestMeetingAccept(int meetingRoomId) {
        // Accepting a meeting sends only its id and posts MeetingOrderAccept.
        Map<String, Object> map = new HashMap<>();
        map.put("id", meetingRoomId);
        iMeetingService.requestMeetingOrderAccept(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderAccept(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderAccept(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求会议拒绝
     */
    public void requestMeetingRefuse(int meetingRoomId, String refuseReason) {
        // Refusal adds the caller's reason text alongside the id and posts MeetingOrderRefuse.
        Map<String, Object> map = new HashMap<>();
        map.put("id", meetingRoomId);
        map.put("reason", refuseReason);
        iMeetingService.requestMeetingOrderRefuse(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderRefuse(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderRefuse(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求日程接受
     */
    public void requestScheduleAccept(int scheduleId) {
        Map<String, Object> map = new HashMap<>();
        // acceptType 1 means accept and 2 means refuse on this shared endpoint. Schedule replies
        // reuse the meeting accept and refuse events, so one subscriber sees both kinds.
        map.put("acceptType", 1);
        map.put("scheduleId", scheduleId);
        iMeetingService.requestScheduleOrderAcceptOrRefuse(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderAccept(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderAccept(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求日程拒绝
     */
    public void requestScheduleRefuse(int scheduleId) {
        Map<String, Object> map = new HashMap<>();
        // Same endpoint as schedule accept, differing only in acceptType 2.
        map.put("acceptType", 2);
        map.put("scheduleId", scheduleId);
        iMeetingService.requestScheduleOrderAcceptOrRefuse(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderRefuse(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderRefuse(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求在线会议接受
     */
    public void requestOnlineMeetingAccept(String meetingRoomId) {
        Map<String, Object> map = new HashMap<>();
        // Online replies take a string id sent as mrId and use the video endpoint with the same 1
        // and 2 codes.
        map.put("acceptType", 1);
        map.put("mrId", meetingRoomId);
        iMeetingService.requestVideoMeetingOrderAcceptOrRefuse(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderAccept(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderAccept(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求在线会议拒绝
     */
    public void requestOnlineMeetingRefuse(String meetingRoomId) {
        Map<String, Object> map = new HashMap<>();
        // Refusal of an online meeting sends no reason, unlike requestMeetingRefuse.
        map.put("acceptType", 2);
        map.put("mrId", meetingRoomId);
        iMeetingService.requestVideoMeetingOrderAcceptOrRefuse(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderRefuse(true));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOrderRefuse(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 获取会议可延时时间
     */
    public void requestMeetingAvalibleOverTime(int meetingRoomId) {
        // The room id is passed to the service directly rather than in a map.
        iMeetingService.requestMeetingAvalibleOverTime(meetingRoomId).enqueue(new ResultCallBack<Long>() {
            @Override
            public void onResponse(Long aLong) {
                if (aLong == null) {
                    return;
                }
                // The server value is multiplied by 1000 before posting, so 900 is posted as
                // 900000. A null body posts nothing.
                EventBus.getDefault().post(new MeetingEvent.MeetingAvalibleOverTimeEvent(true, aLong * 1000));

            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingAvalibleOverTimeEvent(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * Sends times unchanged as duration, but the success event carries times * 1000. For example,
     * 600 is requested and 600000 is posted.
     */
    public void requestMeetingOverTime(int meetingRoomId, long times) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", meetingRoomId);
        map.put("duration", times);
        iMeetingService.requestMeetingOverTime(map).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object o) {
                // Unlike most calls here that ignore the body, a null body suppresses the success
                // event.
                if (o == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingOverTimeEvent(true, times * 1000));

            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOverTimeEvent(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求指定人员忙闲信息
     */
    public void requestMeetingUserScheduleBusyState(MeetingOrderInfo meetingCreate) {
        // Builds the busy-state query from the order's room, time range and staff invitees.
        android.util.Log.d(TAG, "忙闲requestMeetingUserScheduleBusyState: " + meetingCreate.toString());

        Map<String, Object> map = new HashMap<>();
        map.put("roomId", meetingCreate.getRoomId());
        map.put("version", 1);
        map.put("startTimestamp", meetingCreate.getStartTimestamp());
        map.put("endTimestamp", meetingCreate.getEndTimestamp());
        // Only invitees whose type is STAFF contribute their id. Other kinds are left out, and
        // with no staff the empty list is still sent.
        List<String> ids = new ArrayList<>();
        for (MeetingInviteInfo MeetingInviteInfo : meetingCreate.getInvitee()) {
            if (MeetingInviteInfo.getInviteeType() == ScheduleConst.SelectIdType.STAFF) {
                ids.add(MeetingInviteInfo.getId());
            }
        }
        map.put("ids", ids);
        iMeetingService.requestMeetingUserScheduleBusyState(map).enqueue(new ResultCallBack<MeetingUserBusyStates>() {
            @Override
            public void onResponse(MeetingUserBusyStates MeetingUserBusyStates) {
                // Posted without a null check, so a success event may carry null states.
                EventBus.getDefault().post(new MeetingEvent.MeetingPeopleBusyState(true, MeetingUserBusyStates));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingPeopleBusyState(false, result.errorCode, result.errorMsg));
            }
        });
    }


    /**
     * 请求指定人员忙闲列表
     */
    public void requestMeetingUserScheduleBusyList(MeetingOrderInfo meetingCreate) {
        // Same query as the busy-state request, but the endpoint returns per-person booking lists.
        android.util.Log.d(TAG, "忙闲requestMeetingUserScheduleBusyList: " + meetingCreate.toString());

        Map<String, Object> map = new HashMap<>();
        map.put("roomId", meetingCreate.getRoomId());
        map.put("version", 1);
        map.put("startTimestamp", meetingCreate.getStartTimestamp());
        map.put("endTimestamp", meetingCreate.getEndTimestamp());
        List<String> ids = new ArrayList<>();
        // Again only STAFF invitees contribute ids.
        for (MeetingInviteInfo MeetingInviteInfo : meetingCreate.getInvitee()) {
            if (MeetingInviteInfo.getInviteeType().equals(ScheduleConst.SelectIdType.STAFF)) {
                ids.add(MeetingInviteInfo.getId());
            }
        }
        map.put("ids", ids);

        iMeetingService.requestMeetingUserScheduleBusyList(map).enqueue(new ResultCallBack<ArrayList<MeetingRoomBookingList>>() {
            @Override
            public void onResponse(ArrayList<MeetingRoomBookingList> MeetingRoomBookingLists) {
                // The list is posted as MeetingPeopleBusyList even when null.
                EventBus.getDefault().post(new MeetingEvent.MeetingPeopleBusyList(true, MeetingRoomBookingLists));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingPeopleBusyList(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 会议配置文件请求
     */
    public void requestMeetingCloudConfig() {
        // The configuration is posted without a null check, on success as on failure.
        iMeetingService.requestMeetingCloudConfig().enqueue(new ResultCallBack<MeetingCloudConfigInfo>() {
            @Override
            public void onResponse(MeetingCloudConfigInfo cloudConfigInfo) {
                EventBus.getDefault().post(new MeetingEvent.MeetingCloudConfigEvent(true, cloudConfigInfo));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingCloudConfigEvent(false, result.errorCode, result.errorMsg));

            }
        });
    }

    /**
     * 请求离线会议信息
     */
    public void requestOfflineMeetingInfo(int meetingId) {
        // Sends the meeting id under meetingId and posts MeetingOffLineInfo. A null body posts
        // nothing.
        Map<String, Object> map = new HashMap<>();
        map.put("meetingId", meetingId);
        iMeetingService.requestOfflineMeetingInfo(map).enqueue(new ResultCallBack<OffLineMeetingInfo>() {
            @Override
            public void onResponse(OffLineMeetingInfo offLineMeetingInfo) {
                if (offLineMeetingInfo == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingOffLineInfo(true, offLineMeetingInfo));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingOffLineInfo(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求日程草稿信息
     */
    public void requestScheduleDraftInfo(String draftId) {
        // A null or empty draftId returns before any request, so no draft event is posted.
        if (TextUtils.isEmpty(draftId)) {
            return;
        }
        // The draft id becomes the last path segment of the schedule draft URL.
        String format = String.format(ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/dgt/calendar/schedule/draftInitInfo/%s", draftId);
        iMeetingService.requestScheduleDraftInfo(format).enqueue(new ResultCallBack<ScheduleDraftNoteInfo>() {
            @Override
            public void onResponse(ScheduleDraftNoteInfo scheduleDraftNoteInfo) {
                if (scheduleDraftNoteInfo == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingScheduleDraftNoteInfo(true, scheduleDraftNoteInfo));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingScheduleDraftNoteInfo(false, result.errorCode, result.errorMsg));
            }
        });
    }

    /**
     * 请求会议草稿信息
     */
    public void requestMeetingDraftInfo(String draftId) {
        // Same guard as the schedule draft: an empty id means no request and no event.
        if (TextUtils.isEmpty(draftId)) {
            return;
        }
        // Uses the meeting calendar draft path, and the result is posted as MeetingDraftNoteInfo.
        String format = String.format(ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/dgt/meeting/calendar/draftInitInfo/%s", draftId);
        iMeetingService.requestSMeetingDraftInfo(format).enqueue(new ResultCallBack<MeetingDraftInfo>() {
            @Override
            public void onResponse(MeetingDraftInfo scheduleDraftNoteInfo) {
                if (scheduleDraftNoteInfo == null) {
                    return;
                }
                EventBus.getDefault().post(new MeetingEvent.MeetingDraftNoteInfo(true, scheduleDraftNoteInfo));
            }

            @Override
            public void onError(ErrorCodeResult result) {
                EventBus.getDefault().post(new MeetingEvent.MeetingDraftNoteInfo(false, result.errorCode, result.errorMsg));
            }
        });
    }


    /**
     * Attendee shape for both meeting booking requests, filled field by field in their loops. The
     * fields are private and have no accessors, so only the enclosing class writes them.
     */
    class MeetingInviteeInfo {
        private String id;
        private String name;
        private int type;
        private String code;
    }

    /**
     * Attendee shape for schedule requests. Besides the name and the schedule-specific code and
     * type, it carries the schedule id and, as mdmCode, the invitee's target id.
     */
    class ScheduleInviteeInfo {
        private int scheduleId;
        private String code;
        private int type;
        private String name;
        private String mdmCode;
    }


}
