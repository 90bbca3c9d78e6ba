/*
 * Mutable record of one list entry, filled by deserialization or set field by field through its
 * setters. Dates and times are held twice, as strings (yyyy-MM-dd, HH:mm) and as timestamps, and
 * no setter derives one form from the other, so code that changes a time must set both. sourceType
 * has a getter but no setter, so only deserialization can give it a value.
 */
package com.brivario.schedule.adapter.model;

import java.io.Serializable;

/**
 * 日程表中的一条：日程或会议（sourceType），所在日期与起止时间（HH:mm）、创建人。
 * One entry of the schedule list (dgt/calendar/schedule/list).
 */
public class ScheduleEventInfo implements Serializable {

    private int scheduleId;//日程id
    private String title;//标题
    private String beginDate;//开始日期 yyyy-MM-dd
    private String endDate;//结束日期 yyyy-MM-dd
    private String beginTime;//开始时间 HH:mm
    private String endTime;//结束时间 HH:mm
    /**
     * Neither timestamp is derived from the date and time strings; each is set on its own.
     */
    private long startTimestamp;//开始时间戳
    private long endTimestamp;//结束时间戳
    /**
     * Held as a String, so its 0 and 1 codes compare as text, not as numbers.
     */
    private String meetingType;//会议类型 0线下 1线上
    /**
     * Stays 0 when the data omits it, which is neither of the two listed codes.
     */
    private int sourceType;//来源 1会议 2日程
    private String createBy;//创建人账号
    private String createName;//创建人姓名

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(String meetingType) {
        this.meetingType = meetingType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }
}
