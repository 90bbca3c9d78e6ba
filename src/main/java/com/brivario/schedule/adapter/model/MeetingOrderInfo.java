/*
 * Describes one meeting booking that Gson maps to and from JSON. The @SerializedName annotations
 * bind fields to other keys, such as startOrderDateStr to beginDate and meetingId to id, while
 * unannotated fields go by their own names under Gson's default naming. It carries the time range
 * in several independent forms, the room with its area and floor, MeetingInviteInfo invitees,
 * recurrence, reminders and video-meeting join details. Apart from toString it holds no logic:
 * accessors read or write fields directly, so lists are shared by reference with callers.
 */
package com.brivario.schedule.adapter.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MeetingOrderInfo implements Serializable {

    /**
     * These four strings are unannotated, and nothing here fills them from beginTime or the date
     * strings; they start null.
     */
    private String startOrderTimeStr;
    private String endOrderTimeStr;
    private String startOrderWeek;
    private String endOrderWeek;


    /**
     * The "" initial values survive Gson parsing when a key is absent, because the implicit
     * no-argument constructor runs first. An explicit JSON null still overwrites them.
     */
    @SerializedName("beginDate")
    private String startOrderDateStr = "";

    /**
     * beginTime and endTime are bound to JSON, whereas startTimestamp and endTimestamp below are
     * not annotated, and no code here keeps the pairs in step.
     */
    @SerializedName("beginTime")
    private long beginTime;

    @SerializedName("endDate")
    private String endOrderDateStr = "";

    @SerializedName("endTime")
    private long endTime;

    @SerializedName("checkCode")
    private String checkCode = "";

    /**
     * JSON key id lands in an int, so a non-numeric id in the payload makes Gson parsing fail.
     */
    @SerializedName("id")
    private int meetingId;//会议id

    @SerializedName("intro")
    private String intro = "";//会议内容介绍

    @SerializedName("room")
    private String roomName = "";//会议室名字

    /**
     * Area and floor names and ids are unannotated and start as "", so they read as empty rather
     * than null until set.
     */
    private String roomAreaName = "";//区域
    private String roomFloorName = "";//楼层

    private String roomAreaId = "";//区域id
    private String roomFloorId = "";//楼层id

    @SerializedName("roomId")
    private int roomId;//会议室id

    @SerializedName("title")
    private String title;//会议标题

    /**
     * invitee, loopAttr and remindList start as empty lists, so their getters return non-null by
     * default; a setter or a JSON null can replace them with null.
     */
    @SerializedName("invitee")
    private List<MeetingInviteInfo> invitee = new ArrayList<>();//参会人员;

    private List<String> loopAttr = new ArrayList<>();

    @SerializedName("loopFlag")
    private boolean loopFlag = false;//是否是重复预约

    /**
     * The field keeps the is prefix, while its accessors are isPushAgainFlag and setPushAgainFlag;
     * under default naming the JSON key is isPushAgainFlag.
     */
    private boolean isPushAgainFlag = false;//是否是挂起后立即会议再次推送
    /**
     * Defaults to MeetingEnum.SOURCE_TYPE_SCHEDULE.code, which is 2, and meetingType to
     * MEETING_TYPE_OFFLINE.code, which is 0. Both are read when each instance is built.
     */
    @SerializedName("sourceType")
    private int sourceType = MeetingEnum.SOURCE_TYPE_SCHEDULE.code;//默认是日程
    @SerializedName("meetingType")
    private int meetingType = MeetingEnum.MEETING_TYPE_OFFLINE.code;//默认是线下会议
    //视频会议信息
    @SerializedName("mrId")
    private String videoMeetingId = "";
    /**
     * The three video fields come from JSON mrId, meetingNo and joinPwd and default to "".
     * OnlineMeetingOrderInfo uses the same meetingNo and joinPwd names.
     */
    @SerializedName("meetingNo")
    private String videoMeetingNo = "";
    @SerializedName("joinPwd")
    private String videoMeetingJoinPwd = "";

    /**
     * scheduleId, remark, messageUid and draftNoteId have no annotation or initializer, so the
     * three strings start null and scheduleId starts at 0.
     */
    private int scheduleId;//关联日程id

    private String remark;//会议描述信息

    private String messageUid;//关联短消息uid

    private String draftNoteId;//会议笔记id

    @SerializedName("noteCreateFlag")
    private int noteCreateFlag; // 是否可以创建会议笔记，值为1的时候可以创建
    @SerializedName("receiveNum")
    private int receiveNum; // 视频会议邀请人数
    @SerializedName("sponsor")
    private String sponsorAccount = ""; // 会议发起人
    @SerializedName("sponsorName")
    private String sponsorName = ""; // 视频会议中发起人的姓名
    /**
     * Uses the 0/1/2 numbers of MeetingEnum's MEETING_STATUS_ constants, and attendStatus uses
     * those of MEETING_INVITE_STATE_. Both are plain ints, so nothing rejects other values.
     */
    @SerializedName("status")
    private int status; // 会议当前状态 0未开始、1开始中、2已结束
    private boolean emailCalendarFlag;//是否同步到邮件日历

    private String loopType = "";//周期性循环类型
    private List<ReminderInfo> remindList = new ArrayList<>();

    private int attendStatus;//参会人状态标记 0无 1接受 2拒绝

    /**
     * itSupportFlag and the two timestamps default to false and 0 and change only through setters
     * or JSON keys that match the field names.
     */
    private boolean itSupportFlag;
    private long endTimestamp;
    private long startTimestamp;

    public String getStartOrderTimeStr() {
        return startOrderTimeStr;
    }

    public void setStartOrderTimeStr(String startOrderTimeStr) {
        this.startOrderTimeStr = startOrderTimeStr;
    }

    public String getEndOrderTimeStr() {
        return endOrderTimeStr;
    }

    public void setEndOrderTimeStr(String endOrderTimeStr) {
        this.endOrderTimeStr = endOrderTimeStr;
    }

    public List<ReminderInfo> getRemindList() {
        return remindList;
    }

    public void setRemindList(List<ReminderInfo> remindList) {
        this.remindList = remindList;
    }

    public String getStartOrderWeek() {
        return startOrderWeek;
    }

    public void setStartOrderWeek(String startOrderWeek) {
        this.startOrderWeek = startOrderWeek;
    }

    public String getEndOrderWeek() {
        return endOrderWeek;
    }

    public void setEndOrderWeek(String endOrderWeek) {
        this.endOrderWeek = endOrderWeek;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the live list, and setInvitee stores the caller's list itself, so changes on either
     * side show up in this booking.
     */
    public List<MeetingInviteInfo> getInvitee() {
        return invitee;
    }

    public void setInvitee(List<MeetingInviteInfo> invitee) {
        this.invitee = invitee;
    }

    public List<String> getLoopAttr() {
        return loopAttr;
    }

    public void setLoopAttr(List<String> loopAttr) {
        this.loopAttr = loopAttr;
    }

    public boolean isLoopFlag() {
        return loopFlag;
    }

    public void setLoopFlag(boolean loopFlag) {
        this.loopFlag = loopFlag;
    }

    public String getLoopType() {
        return loopType;
    }

    public void setLoopType(String loopType) {
        this.loopType = loopType;
    }

    public boolean isEmailCalendarFlag() {
        return emailCalendarFlag;
    }

    public void setEmailCalendarFlag(boolean emailCalendarFlag) {
        this.emailCalendarFlag = emailCalendarFlag;
    }

    public String getStartOrderDateStr() {
        return startOrderDateStr;
    }

    public void setStartOrderDateStr(String startOrderDateStr) {
        this.startOrderDateStr = startOrderDateStr;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndOrderDateStr() {
        return endOrderDateStr;
    }

    public void setEndOrderDateStr(String endOrderDateStr) {
        this.endOrderDateStr = endOrderDateStr;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public int getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public int getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(int meetingType) {
        this.meetingType = meetingType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getVideoMeetingId() {
        return videoMeetingId;
    }

    public void setVideoMeetingId(String videoMeetingId) {
        this.videoMeetingId = videoMeetingId;
    }

    public String getVideoMeetingNo() {
        return videoMeetingNo;
    }

    public void setVideoMeetingNo(String videoMeetingNo) {
        this.videoMeetingNo = videoMeetingNo;
    }

    public String getVideoMeetingJoinPwd() {
        return videoMeetingJoinPwd;
    }

    public void setVideoMeetingJoinPwd(String videoMeetingJoinPwd) {
        this.videoMeetingJoinPwd = videoMeetingJoinPwd;
    }

    public int getNoteCreateFlag() {
        return noteCreateFlag;
    }

    public void setNoteCreateFlag(int noteCreateFlag) {
        this.noteCreateFlag = noteCreateFlag;
    }

    public int getReceiveNum() {
        return receiveNum;
    }

    public void setReceiveNum(int receiveNum) {
        this.receiveNum = receiveNum;
    }

    public String getSponsorAccount() {
        return sponsorAccount;
    }

    public void setSponsorAccount(String sponsorAccount) {
        this.sponsorAccount = sponsorAccount;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public void setSponsorName(String sponsorName) {
        this.sponsorName = sponsorName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAttendStatus() {
        return attendStatus;
    }

    public void setAttendStatus(int attendStatus) {
        this.attendStatus = attendStatus;
    }

    public String getRoomAreaName() {
        return roomAreaName;
    }

    public void setRoomAreaName(String roomAreaName) {
        this.roomAreaName = roomAreaName;
    }

    public String getRoomFloorName() {
        return roomFloorName;
    }

    public void setRoomFloorName(String roomFloorName) {
        this.roomFloorName = roomFloorName;
    }

    public String getRoomAreaId() {
        return roomAreaId;
    }

    public void setRoomAreaId(String roomAreaId) {
        this.roomAreaId = roomAreaId;
    }

    public String getRoomFloorId() {
        return roomFloorId;
    }

    public void setRoomFloorId(String roomFloorId) {
        this.roomFloorId = roomFloorId;
    }

    public boolean isPushAgainFlag() {
        return isPushAgainFlag;
    }

    public void setPushAgainFlag(boolean pushAgainFlag) {
        isPushAgainFlag = pushAgainFlag;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getMessageUid() {
        return messageUid;
    }

    public void setMessageUid(String messageUid) {
        this.messageUid = messageUid;
    }

    public String getDraftNoteId() {
        return draftNoteId;
    }

    public void setDraftNoteId(String draftNoteId) {
        this.draftNoteId = draftNoteId;
    }

    public boolean isItSupportFlag() {
        return itSupportFlag;
    }

    public void setItSupportFlag(boolean itSupportFlag) {
        this.itSupportFlag = itSupportFlag;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /**
     * Prints every field in a fixed order. Invitee entries show Object's default class-and-hash
     * form because MeetingInviteInfo has no toString of its own.
     */
    @Override
    public String toString() {
        return "MeetingOrderInfo{" +
                "startOrderTimeStr='" + startOrderTimeStr + '\'' +
                ", endOrderTimeStr='" + endOrderTimeStr + '\'' +
                ", startOrderWeek='" + startOrderWeek + '\'' +
                ", endOrderWeek='" + endOrderWeek + '\'' +
                ", startOrderDateStr='" + startOrderDateStr + '\'' +
                ", beginTime=" + beginTime +
                ", endOrderDateStr='" + endOrderDateStr + '\'' +
                ", endTime=" + endTime +
                ", checkCode='" + checkCode + '\'' +
                ", scheduleId=" + scheduleId +
                ", meetingId=" + meetingId +
                ", intro='" + intro + '\'' +
                ", roomId=" + roomId +
                ", roomName='" + roomName + '\'' +
                ", roomAreaName='" + roomAreaName + '\'' +
                ", roomFloorName='" + roomFloorName + '\'' +
                ", roomAreaId='" + roomAreaId + '\'' +
                ", roomFloorId='" + roomFloorId + '\'' +
                ", title='" + title + '\'' +
                ", invitee=" + invitee +
                ", loopAttr=" + loopAttr +
                ", loopFlag=" + loopFlag +
                ", isPushAgainFlag=" + isPushAgainFlag +
                ", sourceType=" + sourceType +
                ", meetingType=" + meetingType +
                ", videoMeetingId='" + videoMeetingId + '\'' +
                ", videoMeetingNo='" + videoMeetingNo + '\'' +
                ", videoMeetingJoinPwd='" + videoMeetingJoinPwd + '\'' +
                ", noteCreateFlag=" + noteCreateFlag +
                ", receiveNum=" + receiveNum +
                ", sponsorAccount='" + sponsorAccount + '\'' +
                ", sponsorName='" + sponsorName + '\'' +
                ", status=" + status +
                ", emailCalendarFlag=" + emailCalendarFlag +
                ", remark='" + remark + '\'' +
                ", loopType='" + loopType + '\'' +
                ", remindList=" + remindList +
                ", attendStatus=" + attendStatus +
                ", messageUid='" + messageUid + '\'' +
                ", draftNoteId='" + draftNoteId + '\'' +
                ", itSupportFlag=" + itSupportFlag +
                ", endTimestamp=" + endTimestamp +
                ", startTimestamp=" + startTimestamp +
                '}';
    }
}
