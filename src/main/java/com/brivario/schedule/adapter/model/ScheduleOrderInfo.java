/*
 * Read-only detail of one schedule, filled by Gson since no setters exist. The JSON keys beginDate
 * and endDate are mapped onto fields with other names, while the remaining fields use their own
 * names as keys. A missing list stays null and a missing int stays 0.
 */
package com.brivario.schedule.adapter.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 一条日程的详情（dgt/calendar/schedule/detail）：时间、创建人、参与人及其接受状态、提醒、说明。
 */
public class ScheduleOrderInfo implements Serializable {

    private int scheduleId;//日程id
    private String title;//标题
    /**
     * The SerializedName keeps the JSON key beginDate even if this field is renamed; the same
     * holds for endDate below.
     */
    @SerializedName("beginDate")
    private String startOrderDateStr;//开始日期
    private String beginTime;//开始时间 HH:mm
    @SerializedName("endDate")
    private String endOrderDateStr;//结束日期
    private String endTime;//结束时间 HH:mm
    private long startTimestamp;
    private long endTimestamp;
    private String createBy;//创建人账号
    private String createName;//创建人姓名
    /**
     * Null, not empty, when the response has no memberList, so check it before iterating;
     * remindList behaves the same way.
     */
    private List<MeetingInviteInfo> memberList;//参与人
    private List<ReminderInfo> remindList;//提醒
    private String description;//说明
    /**
     * Reads as 0 when absent, which is the same as 未开始 rather than an unknown state.
     */
    private int status;//状态 0未开始 1进行中 2已结束
    /**
     * Reads as 0 when absent, the same as the user not having answered.
     */
    private int attendStatus;//我的接受状态 0无 1接受 2拒绝
    private boolean emailCalendarFlag;//是否同步到邮件日历

    public int getScheduleId() {
        return scheduleId;
    }

    public String getTitle() {
        return title;
    }

    public String getStartOrderDateStr() {
        return startOrderDateStr;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndOrderDateStr() {
        return endOrderDateStr;
    }

    public String getEndTime() {
        return endTime;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public String getCreateBy() {
        return createBy;
    }

    public String getCreateName() {
        return createName;
    }

    public List<MeetingInviteInfo> getMemberList() {
        return memberList;
    }

    public List<ReminderInfo> getRemindList() {
        return remindList;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    public int getAttendStatus() {
        return attendStatus;
    }

    public boolean isEmailCalendarFlag() {
        return emailCalendarFlag;
    }
}
