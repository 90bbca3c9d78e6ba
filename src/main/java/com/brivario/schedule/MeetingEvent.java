/*
 * Defines the result types for schedule, meeting and meeting-room operations as static nested
 * subclasses of BaseEvent. The outer class holds no state and only groups them. Each type has
 * exactly one constructor taking isSuccess, code and message, which passes all three to BaseEvent
 * and leaves any payload field at null or 0. Its other constructor passes only isSuccess to
 * BaseEvent and, where the type has a payload, stores it. Payload fields hold the reference given,
 * with no copy, so sender and receiver share the same list or object.
 */
package com.brivario.schedule;

import cn.rongcloud.common.event.BaseEvent;

import com.brivario.schedule.adapter.model.Area;
import com.brivario.schedule.adapter.model.Floor;
import com.brivario.schedule.adapter.model.MeetingNoteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.MeetingRoomInfo;
import com.brivario.schedule.adapter.model.MeetingUserBusyStates;
import com.brivario.schedule.adapter.model.ReminderInfo;
import com.brivario.schedule.adapter.model.ScheduleEventInfo;
import com.brivario.schedule.adapter.model.ScheduleOrderInfo;
import com.brivario.schedule.meeting.MeetingDraftInfo;
import com.brivario.schedule.meeting.MeetingRoomBookingList;
import com.brivario.schedule.meeting.OffLineMeetingInfo;
import com.brivario.schedule.meeting.ScheduleDraftNoteInfo;

import io.rong.imkit.model.MeetingCloudConfigInfo;
import io.rong.imkit.model.MeetingFeedbackRulesInfo;

import java.util.ArrayList;
import java.util.List;

public class MeetingEvent {
    /**
     * 更新Schedule首页
     */
    public static class UpdateUI extends BaseEvent{
        /**
         * Failure-style form. Code and message travel in BaseEvent, and since UpdateUI has no
         * fields of its own, they are the only detail it can carry besides the flag.
         */
        public UpdateUI(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        /**
         * Flag-only form. Code and message are whatever BaseEvent's one-argument constructor gives
         * them, so nothing here should rely on them.
         */
        public UpdateUI(boolean isSuccess){
            super(isSuccess);
        }
    }

    /**
     * 线上会议结束
     */
    public static class OnLineMeetingOver extends BaseEvent{
        /**
         * Same shape as OffLineMeetingOver below, member for member. Whether an online or an
         * offline meeting ended is told only by the class, so code handling one must test for that
         * exact type.
         */
        public OnLineMeetingOver(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public OnLineMeetingOver(boolean isSuccess){
            super(isSuccess);
        }
    }
    /**
     * 线下会议结束
     */
    public static class OffLineMeetingOver extends BaseEvent{
        /**
         * Mirror of OnLineMeetingOver; keep the two in step if either gains fields.
         */
        public OffLineMeetingOver(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public OffLineMeetingOver(boolean isSuccess){
            super(isSuccess);
        }
    }

    /**
     * 接受会议预订
     */
    public static class MeetingOrderAccept extends BaseEvent{
        /**
         * Neither accept form carries the order itself, so anything that must know which booking
         * was accepted has to hold it already.
         */
        public MeetingOrderAccept(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingOrderAccept(boolean isSuccess){
            super(isSuccess);
        }
    }

    /**
     * Refusal counterpart of MeetingOrderAccept with the identical two constructors. The two
     * outcomes differ only by class, not by any field.
     */
    public static class MeetingOrderRefuse extends BaseEvent{
        public MeetingOrderRefuse(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingOrderRefuse(boolean isSuccess){
            super(isSuccess);
        }
    }

    /**
     * 会议备注信息
     */
    public static class MeetingNoteEvent extends BaseEvent{
        private MeetingNoteInfo  meetingNoteInfo;
        /**
         * Stores info as given, null included. The error constructor also leaves meetingNoteInfo
         * null, so a null from getMeetingNoteInfo alone does not show which constructor was used.
         */
        public MeetingNoteEvent(boolean isSuccess, MeetingNoteInfo info){
            super(isSuccess);
            this.meetingNoteInfo = info;
        }
        public MeetingNoteEvent(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingNoteInfo getMeetingNoteInfo() {
            return meetingNoteInfo;
        }

        /**
         * Lets a note be attached or replaced after construction, including on an event built with
         * the code/message constructor.
         */
        public void setMeetingNoteInfo(MeetingNoteInfo meetingNoteInfo) {
            this.meetingNoteInfo = meetingNoteInfo;
        }
    }

    public static class MeetingRoomRemindEvent extends BaseEvent{
        private List<ReminderInfo> reminderInfoList;

        /**
         * Keeps the caller's list itself. Items added to reminderInfos after this call also show
         * in getReminderInfoList, and clearing it empties the event's list.
         */
        public MeetingRoomRemindEvent(boolean isSuccess, List<ReminderInfo> reminderInfos){
            super(isSuccess);
            this.reminderInfoList = reminderInfos;
        }

        public MeetingRoomRemindEvent(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        /**
         * Null when the event came from the code/message constructor and setReminderInfoList was
         * never called. An empty list is a separate case, present only when a caller passed one.
         */
        public List<ReminderInfo> getReminderInfoList() {
            return reminderInfoList;
        }

        public void setReminderInfoList(List<ReminderInfo> reminderInfoList) {
            this.reminderInfoList = reminderInfoList;
        }
    }

    public static class MeetingRoomFloors extends BaseEvent{
        private List<Floor> floors;

        /**
         * Floor list stored by reference. As with every list-carrying type here, it stays null on
         * the error path.
         */
        public MeetingRoomFloors(boolean isSuccess, List<Floor> floors) {
            super(isSuccess);
            this.floors = floors;
        }

        public MeetingRoomFloors(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public List<Floor> getFloors() {
            return floors;
        }

        public void setFloors(List<Floor> floors) {
            this.floors = floors;
        }
    }

    public static class MeetingRoomAreas extends BaseEvent{
        private List<Area> areas;

        /**
         * The areaList argument is stored as areas, shared with the caller rather than copied.
         */
        public MeetingRoomAreas(boolean isSuccess, List<Area> areaList) {
            super(isSuccess);
            this.areas = areaList;
        }

        public MeetingRoomAreas(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public List<Area> getAreas() {
            return areas;
        }

        public void setAreas(List<Area> areas) {
            this.areas = areas;
        }
    }

    public static class ScheduleEvent extends BaseEvent{
        private List<ScheduleEventInfo> scheduleEventInfoList;

        /**
         * Error form: scheduleEventInfoList stays null until setScheduleEventInfoList is called.
         */
        public ScheduleEvent(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public ScheduleEvent(boolean isSuccess,List<ScheduleEventInfo> infoList) {
            super(isSuccess);
            this.scheduleEventInfoList = infoList;
        }

        public List<ScheduleEventInfo> getScheduleEventInfoList() {
            return scheduleEventInfoList;
        }

        public void setScheduleEventInfoList(List<ScheduleEventInfo> scheduleEventInfoList) {
            this.scheduleEventInfoList = scheduleEventInfoList;
        }
    }

    /**
     * 获取会议信息
     */
    public static class GetMeetingScheduleInfo extends BaseEvent{
        private MeetingOrderInfo meetingOrderInfo;

        public GetMeetingScheduleInfo(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        /**
         * Carries a MeetingOrderInfo, while GetScheduleInfo below carries a ScheduleOrderInfo.
         * Choose the type by payload, since the two are otherwise the same shape.
         */
        public GetMeetingScheduleInfo(boolean isSuccess, MeetingOrderInfo meetingOrderInfo) {
            super(isSuccess);
            this.meetingOrderInfo = meetingOrderInfo;
        }

        public MeetingOrderInfo getMeetingOrderInfo() {
            return meetingOrderInfo;
        }

        public void setMeetingOrderInfo(MeetingOrderInfo meetingOrderInfo) {
            this.meetingOrderInfo = meetingOrderInfo;
        }
    }

    public static class GetScheduleInfo extends BaseEvent{
        private ScheduleOrderInfo scheduleOrderInfo;

        public GetScheduleInfo(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public GetScheduleInfo(boolean isSuccess, ScheduleOrderInfo scheduleOrderInfo) {
            super(isSuccess);
            this.scheduleOrderInfo = scheduleOrderInfo;
        }

        public ScheduleOrderInfo getScheduleOrderInfo() {
            return scheduleOrderInfo;
        }

        public void setScheduleOrderInfo(ScheduleOrderInfo scheduleOrderInfo) {
            this.scheduleOrderInfo = scheduleOrderInfo;
        }
    }

    /**
     * MeetingRoomListWithBookingInfo and MeetingRoomBookingListInfo have identical fields and
     * methods over List<MeetingRoomBookingList>. An instanceof test for one never matches the
     * other, so producer and consumer must agree on the class.
     */
    public static class MeetingRoomListWithBookingInfo extends BaseEvent{
        private List<MeetingRoomBookingList> meetingRoomBookingList;

        public MeetingRoomListWithBookingInfo(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingRoomListWithBookingInfo(boolean isSuccess, List<MeetingRoomBookingList> meetingRoomBookingList) {
            super(isSuccess);
            this.meetingRoomBookingList = meetingRoomBookingList;
        }

        public List<MeetingRoomBookingList> getMeetingRoomBookingList() {
            return meetingRoomBookingList;
        }

        public void setMeetingRoomBookingList(List<MeetingRoomBookingList> meetingRoomBookingList) {
            this.meetingRoomBookingList = meetingRoomBookingList;
        }
    }

    /**
     * Twin of MeetingRoomListWithBookingInfo above; a change to one class is not reflected in the
     * other.
     */
    public static class MeetingRoomBookingListInfo extends BaseEvent {
        private List<MeetingRoomBookingList> meetingRoomBookingList;

        public MeetingRoomBookingListInfo(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingRoomBookingListInfo(boolean isSuccess, List<MeetingRoomBookingList> meetingRoomBookingList) {
            super(isSuccess);
            this.meetingRoomBookingList = meetingRoomBookingList;
        }

        public List<MeetingRoomBookingList> getMeetingRoomBookingList() {
            return meetingRoomBookingList;
        }

        public void setMeetingRoomBookingList(List<MeetingRoomBookingList> meetingRoomBookingList) {
            this.meetingRoomBookingList = meetingRoomBookingList;
        }
    }

    public static class MeetingRooms extends BaseEvent {
        private List<MeetingRoomInfo> meetingRoomInfoList;

        /**
         * Many rooms as a list, unlike MeetingRoom further down, which holds a single
         * MeetingRoomInfo.
         */
        public MeetingRooms(boolean isSuccess, List<MeetingRoomInfo> meetingRoomInfoList) {
            super(isSuccess);
            this.meetingRoomInfoList = meetingRoomInfoList;
        }

        public MeetingRooms(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public List<MeetingRoomInfo> getMeetingRoomInfoList() {
            return meetingRoomInfoList;
        }

        public void setMeetingRoomInfoList(List<MeetingRoomInfo> meetingRoomInfoList) {
            this.meetingRoomInfoList = meetingRoomInfoList;
        }
    }

    public static class MeetingPeopleRemoveEvent extends BaseEvent{
        private List<String> meetingPeopleIds;

        /**
         * Takes any List<String> of ids, whereas MeetingPeopleAddEvent needs an ArrayList<String>.
         * A list from Arrays.asList fits here, but must be copied into new ArrayList<>(list) for
         * the add event.
         */
        public MeetingPeopleRemoveEvent(boolean isSuccess, List<String> ids) {
            super(isSuccess);
            this.meetingPeopleIds = ids;
        }

        public MeetingPeopleRemoveEvent(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public List<String> getMeetingPeopleIds() {
            return meetingPeopleIds;
        }

        public void setMeetingPeopleIds(List<String> meetingPeopleIds) {
            this.meetingPeopleIds = meetingPeopleIds;
        }
    }

    public static class MeetingPeopleAddEvent extends BaseEvent{
        //出席人id
        private ArrayList<String> infoIds;

        /**
         * ids is stored as the same ArrayList, so later edits by the caller also change what
         * getInfoIds returns.
         */
        public MeetingPeopleAddEvent(boolean isSuccess, ArrayList<String> ids){
            super(isSuccess);
            this.infoIds = ids;
        }

        public MeetingPeopleAddEvent(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public ArrayList<String> getInfoIds() {
            return infoIds;
        }

        public void setInfoIds(ArrayList<String> infoIds) {
            this.infoIds = infoIds;
        }
    }
    /**
     * 会议室取消预订
     */
    public static class MeetingOrderCancel extends BaseEvent{
        public MeetingOrderCancel(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingOrderCancel(boolean isSuccess){
            super(isSuccess);
        }
    }
    /**
     * 会议质量反馈规则
     */
    public static class MeetingQualityFeedbackRules extends BaseEvent{
        /**
         * No constructor sets rulesInfo, so it is null until setRulesInfo runs. Build with new
         * MeetingQualityFeedbackRules(true), then set the rules before passing the event on.
         */
        private MeetingFeedbackRulesInfo rulesInfo;

        public MeetingQualityFeedbackRules(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingQualityFeedbackRules(boolean isSuccess){
            super(isSuccess);
        }

        public MeetingFeedbackRulesInfo getRulesInfo() {
            return rulesInfo;
        }

        public void setRulesInfo(MeetingFeedbackRulesInfo rulesInfo) {
            this.rulesInfo = rulesInfo;
        }
    }
    /**
     * 取消日程预约
     */
    public static class ScheduleOrderCancel extends BaseEvent{
        public ScheduleOrderCancel(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public ScheduleOrderCancel(boolean isSuccess){
            super(isSuccess);
        }
    }
    /**
     * 会议预订成功，返回会议号
     */
    public static class MeetingOrder extends BaseEvent{
        //会议类型
        private int type;
        //预订ID
        private int recordId;
        private String videoMeetingNo;
        private String videoJoinPwd;

        /**
         * Neither constructor fills the booking fields. type and recordId start at 0, and
         * videoMeetingNo and videoJoinPwd start at null, until their setters run, so a recordId of
         * 0 cannot be told apart from an unset one.
         */
        public MeetingOrder(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingOrder(boolean isSuccess){
            super(isSuccess);
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getRecordId() {
            return recordId;
        }

        public void setRecordId(int recordId) {
            this.recordId = recordId;
        }

        public String getVideoMeetingNo() {
            return videoMeetingNo;
        }

        public void setVideoMeetingNo(String videoMeetingNo) {
            this.videoMeetingNo = videoMeetingNo;
        }

        public String getVideoJoinPwd() {
            return videoJoinPwd;
        }

        public void setVideoJoinPwd(String videoJoinPwd) {
            this.videoJoinPwd = videoJoinPwd;
        }
    }

    /**
     * 预约日程成功
     */
    public static class ScheduleOrder extends BaseEvent{

        public ScheduleOrder(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        /**
         * Carries only the flag, with no identifier for the booked schedule, unlike MeetingOrder
         * with its recordId.
         */
        public ScheduleOrder(boolean isSuccess){
            super(isSuccess);
        }
    }

    /**
     * 会议室信息Event
     */
    public static class MeetingRoom extends BaseEvent{
        private MeetingRoomInfo info;

        public MeetingRoom(boolean isSuccess, int code, String message){
            super(isSuccess, code, message);
        }

        /**
         * Single-room result. info may be null, which is also what the error constructor leaves
         * it.
         */
        public MeetingRoom(boolean isSuccess, MeetingRoomInfo info){
            super(isSuccess);
            this.info = info;
        }

        public MeetingRoomInfo getInfo() {
            return info;
        }

        public void setInfo(MeetingRoomInfo info) {
            this.info = info;
        }
    }

    /**
     * 会议草稿信息
     */
    public static class MeetingDraftNoteInfo extends BaseEvent{
        /**
         * Unlike most payload types here, this one has no setter. The draft is fixed at
         * construction, and an event built with the code/message constructor keeps a null draft
         * for good.
         */
        private MeetingDraftInfo meetingDraftInfo;
        public MeetingDraftNoteInfo( boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingDraftNoteInfo(boolean isSuccess,MeetingDraftInfo meetingDraftInfo){
            super(isSuccess);
            this.meetingDraftInfo = meetingDraftInfo;
        }

        public MeetingDraftInfo getMeetingDraftInfo() {
            return meetingDraftInfo;
        }
    }
    /**
     * 日程草稿信息
     */
    public static class MeetingScheduleDraftNoteInfo extends BaseEvent{
        private ScheduleDraftNoteInfo scheduleDraftNoteInfo;
        /**
         * Read-only like MeetingDraftNoteInfo: with no setter, the null draft left by this error
         * constructor cannot be filled in later.
         */
        public MeetingScheduleDraftNoteInfo(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingScheduleDraftNoteInfo(boolean isSuccess, ScheduleDraftNoteInfo draftNoteInfo){
            super(isSuccess);
            this.scheduleDraftNoteInfo = draftNoteInfo;
        }

        public ScheduleDraftNoteInfo getScheduleDraftNoteInfo() {
            return scheduleDraftNoteInfo;
        }
    }

    /**
     * 线下会议信息
     */
    public static class MeetingOffLineInfo extends BaseEvent{
        private OffLineMeetingInfo offLineMeetingInfo;
        public MeetingOffLineInfo( boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        /**
         * Payload fixed here, because getOffLineMeetingInfo has no matching setter.
         */
        public MeetingOffLineInfo(boolean isSuccess, OffLineMeetingInfo offLineMeetingInfo){
            super(isSuccess);
            this.offLineMeetingInfo = offLineMeetingInfo;
        }

        public OffLineMeetingInfo getOffLineMeetingInfo() {
            return offLineMeetingInfo;
        }
    }

    /**
     * 会议云端配置
     */
    public static class MeetingCloudConfigEvent extends BaseEvent{
        private MeetingCloudConfigInfo meetingCloudConfigInfo;

        public MeetingCloudConfigEvent(boolean isSuccess, int code, String msg) {
            super(isSuccess, code, msg);
        }

        /**
         * The config object is stored unchanged and has no setter, so reporting a different config
         * needs a new event.
         */
        public MeetingCloudConfigEvent(boolean isSuccess, MeetingCloudConfigInfo meetingCloudConfigInfo) {
            super(isSuccess);
            this.meetingCloudConfigInfo = meetingCloudConfigInfo;
        }

        public MeetingCloudConfigInfo getMeetingCloudConfigInfo() {
            return meetingCloudConfigInfo;
        }
    }
    /**
     * 会议超时时间
     */
    public static class MeetingOverTimeEvent extends BaseEvent{
        /**
         * Primitive long, so it reads 0 after the error constructor. With no setter, it stays 0
         * for that event.
         */
        private long overTimeMills;

        public MeetingOverTimeEvent(boolean isSuccess, int code, String msg) {
            super(isSuccess, code, msg);
        }

        public MeetingOverTimeEvent(boolean isSuccess, long overTimeMills) {
            super(isSuccess);
            this.overTimeMills = overTimeMills;
        }

        public long getOverTimeMills() {
            return overTimeMills;
        }
    }

    /**
     * 获取当前会议室结束时间
     */
    public static class MeetingAvalibleOverTimeEvent extends BaseEvent{
        private long avalibleOverTime;

        public MeetingAvalibleOverTimeEvent(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        /**
         * Unlike overTimeMills above, this value can be changed later through setAvalibleOverTime.
         * It is 0 when the error constructor is used.
         */
        public MeetingAvalibleOverTimeEvent(boolean isSuccess, long avalibleOverTime) {
            super(isSuccess);
            this.avalibleOverTime = avalibleOverTime;
        }

        public long getAvalibleOverTime() {
            return avalibleOverTime;
        }

        public void setAvalibleOverTime(long avalibleOverTime) {
            this.avalibleOverTime = avalibleOverTime;
        }
    }

    /**
     * 获取异步查询出席人繁忙事件
     */
    public static class MeetingPeopleBusyList extends BaseEvent{
        private ArrayList<MeetingRoomBookingList> bookedInfos;

        /**
         * Holds an ArrayList of the same element type that the two room-booking events keep in a
         * List. It is a distinct class, so it is not interchangeable with them.
         */
        public MeetingPeopleBusyList(boolean isSuccess, ArrayList<MeetingRoomBookingList> bookedInfos) {
            super(isSuccess);
            this.bookedInfos = bookedInfos;
        }

        public MeetingPeopleBusyList(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public ArrayList<MeetingRoomBookingList> getBookedInfos() {
            return bookedInfos;
        }

        public void setBookedInfos(ArrayList<MeetingRoomBookingList> bookedInfos) {
            this.bookedInfos = bookedInfos;
        }
    }

    /**
     * 展示参会人繁忙状态事件
     */
    public static class MeetingPeopleBusyState extends BaseEvent{
        private MeetingUserBusyStates states;

        /**
         * Stores the busy-state object as given; setState below replaces it afterwards.
         */
        public MeetingPeopleBusyState(boolean isSuccess, MeetingUserBusyStates states) {
            super(isSuccess);
            this.states = states;
        }

        public MeetingPeopleBusyState(boolean isSuccess, int code, String message) {
            super(isSuccess, code, message);
        }

        public MeetingUserBusyStates getStates() {
            return states;
        }

        public void setState(MeetingUserBusyStates states) {
            this.states = states;
        }
    }

}
