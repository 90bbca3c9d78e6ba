/*
 * Read-only draft values, filled only by deserialization since there are no setters. Each end of
 * the meeting arrives three ways: a date string, a timestamp and a yyyy-MM-dd HH:mm string, and
 * each one is read on its own.
 */
package com.brivario.schedule.meeting;

import java.io.Serializable;

/**
 * 会议草稿（dgt/meeting/calendar/draftInitInfo）：从消息创建会议时带入的标题、时间、会议室、视频会议密码等。
 */
public class MeetingDraftInfo implements Serializable {

    private String title;
    private String intro;
    private String beginDate;//开始日期
    /**
     * Unlike beginTime in ScheduleEventInfo and ScheduleOrderInfo, this beginTime is a long
     * timestamp, not an HH:mm string; endTime below is the same.
     */
    private long beginTime;//开始时间戳
    private String beginTimeStr;//开始时间 yyyy-MM-dd HH:mm
    private String endDate;//结束日期
    private long endTime;//结束时间戳
    private String endTimeStr;//结束时间 yyyy-MM-dd HH:mm
    /**
     * A String, like ScheduleEventInfo.meetingType, so its codes compare as text.
     */
    private String meetingType;//会议类型 0线下 1线上
    private String room;//会议室名称
    /**
     * Stays 0 when the draft names no room id.
     */
    private int roomId;//会议室id
    private String remark;
    private String joinPwd;//视频会议密码
    private String sponsor;//发起人账号
    private String sponsorName;//发起人姓名
    private boolean emailCalendarFlag;//是否同步到邮件日历

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public String getBeginTimeStr() {
        return beginTimeStr;
    }

    public String getEndDate() {
        return endDate;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getEndTimeStr() {
        return endTimeStr;
    }

    public String getMeetingType() {
        return meetingType;
    }

    public String getRoom() {
        return room;
    }

    public int getRoomId() {
        return roomId;
    }

    public String getRemark() {
        return remark;
    }

    public String getJoinPwd() {
        return joinPwd;
    }

    public String getSponsor() {
        return sponsor;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public boolean isEmailCalendarFlag() {
        return emailCalendarFlag;
    }
}
