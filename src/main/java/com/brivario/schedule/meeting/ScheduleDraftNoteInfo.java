/*
 * Holds one schedule draft as returned by requestScheduleDraftInfo, with its id, creator, title,
 * time range, attendees and reminders. Most values stay as the raw strings or ints they arrive as,
 * so callers must parse the dates and read the numeric codes themselves. The time range is kept in
 * several forms at once (date, match, display string, time and timestamp fields). Each form is set
 * and read on its own, and nothing checks one against another. Because the class is Serializable,
 * a whole draft can be serialized in one piece, including its two lists, as long as their element
 * types are serializable too.
 */
package com.brivario.schedule.meeting;

import java.io.Serializable;
import java.util.List;

public class ScheduleDraftNoteInfo implements Serializable{

    /**
     * The primitive int fields (id, sourceType, status, type) default to 0, so an unset value
     * can't be told apart from a real 0.
     */
    private int id;
    private int sourceType;
    private int status;
    private int type;
    private String createBy;
    private String createName;
    private String title;
    private String description;
    /**
     * Attendees appear twice, in this raw string and in the structured memberList. The setters
     * keep no link between the two, so updating one leaves the other as it was.
     */
    private String members;
    private String beginDateMatch;//开始时间
    private String endDateMatch;//结束时间
    private String beginDate;
    private String endDate;
    private String updateTime;
    /**
     * No unit is fixed for this value in this class, and nothing keeps it in step with the begin
     * and end fields.
     */
    private int duration;
    /**
     * Stored as a String while startTimestamp is a long, so comparing or subtracting the two needs
     * a conversion first; null means no end timestamp was set.
     */
    private String endTimestamp;
    private long startTimestamp;
    private boolean emailCalendarFlag;
    private String meetingType;
    private List<ScheduleAboutMemberInfo> memberList;
    private List<ScheduleRemindInfo> remindList;
    private String beginTime;
    private int attendStatus;
    /**
     * Set independently of beginDate; this class never derives one from the other.
     */
    private String beginDateStr;
    private String endDateStr;
    private String endTime;

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getBeginDateMatch() {
        return beginDateMatch;
    }

    public void setBeginDateMatch(String beginDateMatch) {
        this.beginDateMatch = beginDateMatch;
    }

    public String getBeginDateStr() {
        return beginDateStr;
    }

    public void setBeginDateStr(String beginDateStr) {
        this.beginDateStr = beginDateStr;
    }

    public int getAttendStatus() {
        return attendStatus;
    }

    public void setAttendStatus(int attendStatus) {
        this.attendStatus = attendStatus;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isEmailCalendarFlag() {
        return emailCalendarFlag;
    }

    public void setEmailCalendarFlag(boolean emailCalendarFlag) {
        this.emailCalendarFlag = emailCalendarFlag;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEndDateMatch() {
        return endDateMatch;
    }

    public void setEndDateMatch(String endDateMatch) {
        this.endDateMatch = endDateMatch;
    }

    public String getEndDateStr() {
        return endDateStr;
    }

    public void setEndDateStr(String endDateStr) {
        this.endDateStr = endDateStr;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(String meetingType) {
        this.meetingType = meetingType;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it show up in this
     * draft. It is null until a list is set.
     */
    public List<ScheduleAboutMemberInfo> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<ScheduleAboutMemberInfo> memberList) {
        this.memberList = memberList;
    }

    /**
     * Shares its list the same way as getMemberList: the reference passed to setRemindList is the
     * one that comes back.
     */
    public List<ScheduleRemindInfo> getRemindList() {
        return remindList;
    }

    public void setRemindList(List<ScheduleRemindInfo> remindList) {
        this.remindList = remindList;
    }

    @Override
    public String toString() {
        // Renders every field, with the two lists shown through their elements' own toString, so
        // the output grows with the number of members and reminders.
        return "ScheduleDraftNoteInfo{" +
                "beginDate='" + beginDate + '\'' +
                ", beginDateMatch='" + beginDateMatch + '\'' +
                ", beginDateStr='" + beginDateStr + '\'' +
                ", attendStatus=" + attendStatus +
                ", beginTime='" + beginTime + '\'' +
                ", createBy='" + createBy + '\'' +
                ", createName='" + createName + '\'' +
                ", description='" + description + '\'' +
                ", duration=" + duration +
                ", id=" + id +
                ", emailCalendarFlag=" + emailCalendarFlag +
                ", endDate='" + endDate + '\'' +
                ", endDateMatch='" + endDateMatch + '\'' +
                ", endDateStr='" + endDateStr + '\'' +
                ", endTime='" + endTime + '\'' +
                ", endTimestamp='" + endTimestamp + '\'' +
                ", meetingType='" + meetingType + '\'' +
                ", members='" + members + '\'' +
                ", sourceType=" + sourceType +
                ", startTimestamp=" + startTimestamp +
                ", status=" + status +
                ", type=" + type +
                ", title='" + title + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", memberList=" + memberList +
                ", remindList=" + remindList +
                '}';
    }
}
