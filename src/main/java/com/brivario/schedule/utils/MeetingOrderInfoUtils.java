/*
 * Fills in the display form of meeting records and opens a video meeting by deep link.
 * combineMeetingOrderInfoToSelf works on an existing record in place, formatting its begin and end
 * epoch-millisecond times into date, time and weekday strings. combineScheduleToMeetingOrderInfo
 * builds a new record from a ScheduleOrderInfo: it copies the schedule's date and time strings as
 * they are and parses the dates only to find the weekdays. joinVideoMeeting packs the meeting id
 * and password into a URI, starts it and then finishes the calling activity.
 */
package com.brivario.schedule.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.ToastUtil;

import com.google.gson.Gson;
import com.brivario.schedule.R;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.ScheduleOrderInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会议数据处理工具类
 */
public class MeetingOrderInfoUtils {

    /**
     * 合并数据
     *
     * @param meetingOrderInfo 会议信息
     * @return 会议信息
     */
    public static MeetingOrderInfo combineMeetingOrderInfoToSelf(MeetingOrderInfo meetingOrderInfo) {

        // A null record gives null back. Both converters follow this rule, so a caller can pass
        // the result straight on.
        if (meetingOrderInfo == null) {
            return null;
        }

        // The begin and end times are also copied into the timestamp fields, so both pairs of
        // fields hold the same millisecond values.
        long startTimestamp = meetingOrderInfo.getBeginTime();
        long endTimestamp = meetingOrderInfo.getEndTime();
        meetingOrderInfo.setStartTimestamp(startTimestamp);
        meetingOrderInfo.setEndTimestamp(endTimestamp);
        Date startDate = new Date(startTimestamp);
        // Calendar.getInstance uses the device's default time zone. All three strings therefore
        // show local time; for example, a begin time at 09:05 local gives "09:05". DAY_OF_WEEK
        // runs from 1 (Sunday) to 7 (Saturday).
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int startWeek = calendar.get(Calendar.DAY_OF_WEEK);
        meetingOrderInfo.setStartOrderDateStr(TimeUtil.DateToString(startDate, "yyyy-MM-dd"));
        meetingOrderInfo.setStartOrderTimeStr(TimeUtil.DateToString(startDate, "HH:mm"));
        meetingOrderInfo.setStartOrderWeek(TimeUtil.formatWeek(startWeek));

        // An end time of 0 means there is no end. The three end strings are set to empty instead
        // of formatting the epoch.
        if (endTimestamp != 0) {
            Date endDate = new Date(endTimestamp);
            // The same Calendar is reused. setTime replaces the whole instant, and startWeek was
            // read before this call, so it is not affected.
            calendar.setTime(endDate);
            int endWeek = calendar.get(Calendar.DAY_OF_WEEK);
            meetingOrderInfo.setEndOrderDateStr(TimeUtil.DateToString(endDate, "yyyy-MM-dd"));
            meetingOrderInfo.setEndOrderTimeStr(TimeUtil.DateToString(endDate, "HH:mm"));
            meetingOrderInfo.setEndOrderWeek(TimeUtil.formatWeek(endWeek));
        } else {
            meetingOrderInfo.setEndOrderDateStr("");
            meetingOrderInfo.setEndOrderTimeStr("");
            meetingOrderInfo.setEndOrderWeek("");
        }
        // The returned object is the one that was passed in and changed, not a copy.
        return meetingOrderInfo;
    }

    /**
     * Builds a new MeetingOrderInfo marked with the schedule source type. The schedule's date and
     * time strings are copied as stored, not rebuilt from its timestamps, and the timestamps are
     * carried across unchanged next to them.
     */
    public static MeetingOrderInfo combineScheduleToMeetingOrderInfo(ScheduleOrderInfo scheduleOrderInfo) {

        if (scheduleOrderInfo == null) {
            return null;
        }

        MeetingOrderInfo meetingOrderInfo = new MeetingOrderInfo();
        meetingOrderInfo.setSourceType(MeetingEnum.SOURCE_TYPE_SCHEDULE.code);
        String startDateStr = scheduleOrderInfo.getStartOrderDateStr();
        // On the schedule, getBeginTime and getEndTime return strings that are used as time-of-day
        // text. On MeetingOrderInfo the same names return long values.
        String startTimeStr = scheduleOrderInfo.getBeginTime();
        String endDateStr = scheduleOrderInfo.getEndOrderDateStr();
        String endTimeStr = scheduleOrderInfo.getEndTime();
        meetingOrderInfo.setStartTimestamp(scheduleOrderInfo.getStartTimestamp());
        meetingOrderInfo.setEndTimestamp(scheduleOrderInfo.getEndTimestamp());

        // Both date strings must match yyyy-MM-dd. They are parsed only to get the weekday
        // numbers.
        Date startOrderDate = TimeUtil.StringToDate(startDateStr, "yyyy-MM-dd");
        Date endOrderDate = TimeUtil.StringToDate(endDateStr, "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOrderDate);
        int startWeek = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.setTime(endOrderDate);
        int endWeek = calendar.get(Calendar.DAY_OF_WEEK);

        meetingOrderInfo.setScheduleId(scheduleOrderInfo.getScheduleId());
        meetingOrderInfo.setTitle(scheduleOrderInfo.getTitle());
        meetingOrderInfo.setStartOrderDateStr(startDateStr);
        meetingOrderInfo.setStartOrderTimeStr(startTimeStr);
        meetingOrderInfo.setStartOrderWeek(TimeUtil.formatWeek(startWeek));
        meetingOrderInfo.setEndOrderDateStr(endDateStr);
        meetingOrderInfo.setEndOrderTimeStr(endTimeStr);
        meetingOrderInfo.setEndOrderWeek(TimeUtil.formatWeek(endWeek));
        meetingOrderInfo.setSponsorAccount(scheduleOrderInfo.getCreateBy());
        meetingOrderInfo.setSponsorName(scheduleOrderInfo.getCreateName());
        // The schedule's member objects are changed in place, and the same list is handed to the
        // meeting. Both records therefore share these entries.
        List<MeetingInviteInfo> meetingInviteInfoList = scheduleOrderInfo.getMemberList();
        for (MeetingInviteInfo meetingInviteInfo : meetingInviteInfoList) {
            meetingInviteInfo.setTargetId(meetingInviteInfo.getMdmCode()); //日程userId获取固定用mdmCode
            // Each member's id is overwritten with its code, just as targetId is overwritten with
            // mdmCode.
            meetingInviteInfo.setId(meetingInviteInfo.getCode());
        }
        meetingOrderInfo.setInvitee(meetingInviteInfoList);
        meetingOrderInfo.setRemindList(scheduleOrderInfo.getRemindList());
        meetingOrderInfo.setIntro(scheduleOrderInfo.getDescription());
        meetingOrderInfo.setStatus(scheduleOrderInfo.getStatus());
        meetingOrderInfo.setAttendStatus(scheduleOrderInfo.getAttendStatus());
        meetingOrderInfo.setEmailCalendarFlag(scheduleOrderInfo.isEmailCalendarFlag());

        return meetingOrderInfo;
    }

    /**
     * 加入视频会议
     */
    public static void joinVideoMeeting(Activity activity, String meetingId, String joinPwd) {

        // A null or empty meeting id shows a toast and returns without starting anything.
        if (TextUtils.isEmpty(meetingId)) {
            ToastUtil.showToast(R.string.rce_meeting_room_id_empty_unable_join);
            return;
        }

        // The three entries are serialised by Gson into one JSON object, which becomes the params
        // query value.
        Map<String, String> map = new HashMap<>();
        map.put("meetingId", meetingId);
        map.put("type", "join");
        map.put("joinPwd", joinPwd);
        Intent intent = new Intent();
        // NEW_TASK lets the link start in a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String params = null;
        try {
            // The JSON is URL-encoded here, and appendQueryParameter encodes the value again. A
            // receiver has to decode params twice to get the JSON back.
            params = URLEncoder.encode(new Gson().toJson(map), "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //拼接参数
        Uri.Builder uriBuilder = Uri.parse(Brand.scheme() + "://" + "seal-meeting").buildUpon();
        // The resulting URI has the shape
        // <Brand.scheme()>://seal-meeting?action=seal-meeting&params=<encoded JSON>.
        uriBuilder.appendQueryParameter("action", "seal-meeting");
        uriBuilder.appendQueryParameter("params", params);
        intent.setData(uriBuilder.build());

        // The intent carries only data, so the system picks the target by the URI.
        // finishAfterTransition then closes the caller after any exit transition.
        activity.startActivity(intent);
        activity.finishAfterTransition();
    }
}
