/*
 * Provides the entry points that open the meeting-creation screen prefilled with an online meeting
 * whose only invitee is the current user. The no-argument variant takes its start time from
 * TimeUtil.getCurrentAfter15 and sets the end 30 minutes later. It then hands off to the
 * five-argument variant, which formats the dates and weekdays and starts MeetingOrderActivity for
 * a result. checkSelectedIdType sorts a selected id into staff, group or organization by its
 * prefix.
 */
package com.brivario.schedule.utils;

import android.app.Activity;
import android.text.TextUtils;

import cn.rongcloud.common.manager.CacheManager;

import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.meeting.MeetingOrderActivity;

import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 会议业务对外路由统一处理
 */
public class ScheduleRouter {

    /**
     * This is the request code for MeetingOrderActivity. The caller's onActivityResult must check
     * for this value.
     */
    public static final int UPDATE_UI = 1;

    /**
     * 通过聊天界面入口 创建即可进行的音视频会议
     */
    public static void startCreateTodayVideoMeeting(Activity activity) {

        Calendar calendar = Calendar.getInstance();
        Calendar newCalendar = TimeUtil.getCurrentAfter15(calendar);
        // %02d pads with zeros, so hour 9 and minute 5 give "09:05".
        String meetingStartTime = String.format("%02d:%02d", newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE));
        // The clone keeps the start instant in startDay, because newCalendar is moved forward next
        // and then serves as the end.
        Calendar startDay = (Calendar) newCalendar.clone();
        // The end time is 30 minutes after the start. For example, a start of 10:45 gives an end
        // of 11:15, and a start of 23:45 an end of 00:15 on the next day.
        newCalendar.add(Calendar.MINUTE, 30);
        String meetingEndTime = String.format("%02d:%02d", newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE));

        // The same Calendar that was moved 30 minutes ahead is passed as endDay.
        startCreateTodayVideoMeeting(activity, meetingStartTime, meetingEndTime, startDay, newCalendar);
    }

    /**
     * 通过聊天界面入口 创建即可进行的音视频会议可选择开始结束时间
     */
    public static void startCreateTodayVideoMeeting(Activity activity, String startTimeStr, String endTimeStr, Calendar startDay, Calendar endDay) {

        // Only the source, the online meeting type, the start and end, and the invitee are set
        // here. Every other field keeps its default.
        MeetingOrderInfo meetingOrderInfo = new MeetingOrderInfo();
        meetingOrderInfo.setSourceType(MeetingEnum.SOURCE_TYPE_MEETING.code);
        meetingOrderInfo.setMeetingType(MeetingEnum.MEETING_TYPE_ONLINE.code); //视频会议
        // Each date is the day of its own time, formatted as yyyy-MM-dd, the same pattern the other
        // utilities parse; a start or end past midnight falls on the next day.
        meetingOrderInfo.setStartOrderDateStr(TimeUtil.DateToString(startDay.getTime(), TimeUtil.PATTERN_DATE));
        meetingOrderInfo.setStartOrderTimeStr(startTimeStr);
        meetingOrderInfo.setStartOrderWeek(TimeUtil.formatWeek(startDay.get(Calendar.DAY_OF_WEEK)));
        meetingOrderInfo.setEndOrderDateStr(TimeUtil.DateToString(endDay.getTime(), TimeUtil.PATTERN_DATE));
        meetingOrderInfo.setEndOrderTimeStr(endTimeStr);
        meetingOrderInfo.setEndOrderWeek(TimeUtil.formatWeek(endDay.get(Calendar.DAY_OF_WEEK)));
        List<MeetingInviteInfo> meetingPepole = getMeetingPeopleMe();
        meetingOrderInfo.setInvitee(meetingPepole);

        // The record opens in create mode, and the result comes back under UPDATE_UI.
        MeetingOrderActivity.startActivityForResult(activity, meetingOrderInfo, MeetingEnum.MEETING_CREATE.code, UPDATE_UI);
    }

    public static void startCreateTodayMeetingRoom() {
    }

    /**
     * Builds a list with one entry describing the logged-in user. mdmCode is the cached account,
     * id comes from getCacheGetWayDomainAccount, targetId is the user id, and the type is STAFF.
     */
    private static List<MeetingInviteInfo> getMeetingPeopleMe() {
        List<MeetingInviteInfo> meetingInviteInfos = new ArrayList<>();
        MeetingInviteInfo invitee = new MeetingInviteInfo();
        StaffInfo currentUser = UserDataCacheManager.getInstance().getStaffInfo(CacheTask.getInstance().getAccount());
        invitee.setMdmCode(CacheTask.getInstance().getAccount());
        //id为domain+account
        invitee.setId(CacheManager.getInstance().getCacheGetWayDomainAccount());
        // If the staff cache has no entry for the account, the name is left unset.
        if (currentUser != null) {
            invitee.setName(currentUser.getName());
        }
        invitee.setTargetId(CacheTask.getInstance().getUserId());
        invitee.setInviteeType(ScheduleConst.SelectIdType.STAFF);
        meetingInviteInfos.add(invitee);
        return meetingInviteInfos;
    }

    //判断选人的类型
    public static ScheduleConst.SelectIdType checkSelectedIdType(String id) {
        // The checks run in order. An id equal to the file-transfer robot id, or one starting with
        // "MDEP", is STAFF; the robot check also covers a robot id without that prefix. A prefix
        // of "MDOG" or "QFin" gives GROUP. Anything else is ORGNIZATION. Prefix matching is
        // case-sensitive, so "mdep1" counts as ORGNIZATION.
        if (TextUtils.equals(
                FeatureConfigManager.getInstance().getFileTransferRobotId(), id)
                || id.startsWith("MDEP")) {
            return ScheduleConst.SelectIdType.STAFF;
        } else if (id.startsWith("MDOG") || id.startsWith("QFin")) {
            return ScheduleConst.SelectIdType.GROUP;
        }
        return ScheduleConst.SelectIdType.ORGNIZATION;
    }
}
