/*
 * Declares the meeting, room-booking, calendar schedule and feedback endpoints as a Retrofit
 * interface. Retrofit builds the implementation and turns each method into a Call, and nothing is
 * sent until that Call is executed or enqueued. Fixed paths without a leading slash resolve
 * against the configured base URL, while methods that take @Url get their full or relative address
 * from the caller. POSTs carry a Map body serialized by the registered converter, GETs use a
 * @QueryMap or a single @Query, and some calls send only the path. Every response is wrapped in
 * BaseResult, with the payload type given per method.
 */
package com.brivario.schedule.net;

import cn.rongcloud.common.net.client.BaseResult;

import com.brivario.schedule.adapter.model.Area;
import com.brivario.schedule.adapter.model.Floor;
import com.brivario.schedule.adapter.model.MeetingNoteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.MeetingRoomInfo;
import com.brivario.schedule.adapter.model.MeetingUserBusyStates;
import com.brivario.schedule.adapter.model.OnlineMeetingOrderInfo;
import com.brivario.schedule.adapter.model.ReminderInfo;
import com.brivario.schedule.adapter.model.ScheduleEventInfo;
import com.brivario.schedule.adapter.model.ScheduleOrderInfo;
import com.brivario.schedule.meeting.MeetingDraftInfo;
import com.brivario.schedule.meeting.MeetingRoomBookingList;
import com.brivario.schedule.meeting.NoSignInPunishInfo;
import com.brivario.schedule.meeting.OffLineMeetingInfo;
import com.brivario.schedule.meeting.ScheduleDraftNoteInfo;

import io.rong.imkit.model.MeetingCloudConfigInfo;
import io.rong.imkit.model.MeetingFeedbackRulesInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface IMeetingService {

    //获取会议预约信息
    @GET()
    Call<BaseResult<MeetingOrderInfo>> requestMeetingOrderInfo(@Url String url, @Query("meetingType") String meetingType);

    //预约会议室
    @POST("dgt/meeting/booking/save")
    Call<BaseResult<Object>> requestMeetingRoomOrder(@Body Map<String, Object> params);

    //获取日程预约信息
    @GET
    Call<BaseResult<ScheduleOrderInfo>> requestScheduleOrderInfo(@Url String url);

    //删除日程
    @DELETE()
    Call<BaseResult<Object>> requestScheduleOrderDelete(@Url String url);

    //获取日程草稿信息
    @GET
    Call<BaseResult<ScheduleDraftNoteInfo>> requestScheduleDraftInfo(@Url String url);

    //所有的会议日程列表list
    @POST("dgt/calendar/schedule/list")
    Call<BaseResult<List<ScheduleEventInfo>>> requestScheduleList(@Body Map<String, Object> params);

    //预约日程
    @POST("dgt/calendar/schedule/save")
    Call<BaseResult<Object>> requestScheduleOrder(@Body Map<String, Object> params);

    //获取会议草稿信息
    @GET
    Call<BaseResult<MeetingDraftInfo>> requestSMeetingDraftInfo(@Url String url);


    //更新日程
    @POST("dgt/calendar/schedule/update")
    Call<BaseResult<Object>> requestScheduleOrderUpdate(@Body Map<String, Object> params);

    //加入视频会议，获取线下会议信息
    @POST("dgt/meeting/booking/join/video/meeting")
    Call<BaseResult<OffLineMeetingInfo>> requestOfflineMeetingInfo(@Body Map<String, Object> params);

    //获取视频会议配置
    @GET("dgt/meeting/cloud/config")
    Call<BaseResult<MeetingCloudConfigInfo>> requestMeetingCloudConfig();

    //获取区域列表
    @GET("dgt/meeting/manager/room/combo/area")
    Call<BaseResult<List<Area>>> requestAreas();

    /**
     * Each map entry becomes a query parameter, so an empty map sends the request with no
     * parameters at all.
     */
    @GET("dgt/meeting/manager/room/combo/floor")
    Call<BaseResult<List<Floor>>> requestFloors(@QueryMap Map<String, Object> params);

    /**
     * Passes its parameters as query entries, like requestFloors, rather than in a body.
     */
    @GET("dgt/meeting/calendar/room/list")
    Call<BaseResult<List<MeetingRoomInfo>>> requestMeetingRooms(@QueryMap Map<String, Object> params);

    /**
     * Posts a body and declares its payload as a concrete ArrayList of MeetingRoomBookingList.
     * requestMeetingRoomBookingList gets the same element type as a List, over GET with query
     * parameters.
     */
    @POST("dgt/meeting/booking/busyIdle/list")
    Call<BaseResult<ArrayList<MeetingRoomBookingList>>> requestMeetingUserScheduleBusyList(
            @Body Map<String, Object> params);

    /**
     * Posts to the same busyIdle path prefix as requestMeetingUserScheduleBusyList but gets back a
     * single MeetingUserBusyStates object instead of a list.
     */
    @POST("dgt/meeting/booking/busyIdle/state")
    Call<BaseResult<MeetingUserBusyStates>> requestMeetingUserScheduleBusyState(
            @Body Map<String, Object> params);

    //编辑会议室预约
    @POST("dgt/meeting/calendar/update")
    Call<BaseResult<Object>> requestMeetingRoomOrderUpdate(@Body Map<String, Object> params);

    //取消预约的会议室
    @POST("dgt/meeting/calendar/cancel")
    Call<BaseResult<Object>> requestMeetingRoomOrderCancel(@Body Map<String, Object> params);

    //同意预约会议(确认会议)
    @POST("dgt/meeting/calendar/confirm")
    Call<BaseResult<Object>> requestMeetingOrderAccept(@Body Map<String, Object> params);

    //拒绝会议
    @POST("dgt/meeting/calendar/reject")
    Call<BaseResult<Object>> requestMeetingOrderRefuse(@Body Map<String, Object> params);

    //拓展会议时长
    @POST("dgt/meeting/calendar/overtime")
    Call<BaseResult<Object>> requestMeetingOverTime(@Body Map<String, Object> params);


    //结束会议
    @POST("dgt/meeting/calendar/end")
    Call<BaseResult<Object>> requestMeetingEnd(@Body Map<String, Object> params);

    //获取会议日历会议预约列表
    @GET("dgt/meeting/booking/list")
    Call<BaseResult<List<MeetingRoomBookingList>>> requestMeetingRoomBookingList(
            @QueryMap Map<String, Object> params);


    /**
     * Uses the same path as requestMeetingOverTime, but with GET and a single id query parameter.
     * Because id is a primitive int it is always sent, 0 included, and the payload is a Long
     * rather than Object.
     */
    @GET("dgt/meeting/calendar/overtime")
    Call<BaseResult<Long>> requestMeetingAvalibleOverTime(@Query("id") int id);

    //视频会议预约
    @POST("dgt/meeting/cloud/saveSchedule")
    Call<BaseResult<OnlineMeetingOrderInfo>> requestOnlineMeetingOrder(@Body Map<String, Object> params);

    //视频会议编辑预约
    @POST("dgt/meeting/cloud/updateSchedule")
    Call<BaseResult<Object>> requestOnlineMeetingOrderUpdate(@Body Map<String, Object> params);

    //视频会议取消预约
    @GET("dgt/meeting/cloud/cancel")
    Call<BaseResult<Object>> requestOnlineMeetingOrderCancel(@QueryMap Map<String, Object> params);

    //视频会议接受或拒绝预约
    @POST("dgt/meeting/cloud/confirmCloudMeeting")
    Call<BaseResult<Object>> requestVideoMeetingOrderAcceptOrRefuse(@Body Map<String, Object> params);

    //结束视频会议
    @GET("dgt/meeting/cloud/stop")
    Call<BaseResult<Object>> requestOnlineMeetingEnd(@QueryMap Map<String, Object> params);

    //获取日程提醒信息
    @POST("dgt/calendar/schedule/remind/list")
    Call<BaseResult<List<ReminderInfo>>> requestReminderEvents(@Body Map<String, Object> params);

    //日程接受或者拒绝
    @POST("dgt/calendar/schedule/member/acceptType")
    Call<BaseResult<Object>> requestScheduleOrderAcceptOrRefuse(@Body Map<String, Object> params);

    //获取未签到处罚说明
    @GET("dgt/meeting/booking/user/disclaimer")
    Call<BaseResult<NoSignInPunishInfo>> requestNoSignInPunishInfo(@Query("areaId") String areaId);

    //获取会议纪要链接
    @GET("dgt/meeting/calendar/note/link")
    Call<BaseResult<MeetingNoteInfo>> requestMeetingNoteLink(@QueryMap Map<String, Object> params);


    //获取反馈规则
    @GET("rce-app/meeting/feedback/getRules")
    Call<BaseResult<MeetingFeedbackRulesInfo>> getFeedbackRules();


    //上报反馈错误信息
    @POST("rce-app/meeting/feedback/save")
    Call<BaseResult<Object>> reportFeedbackErrors(@Body Map<String, Object> params);
}
