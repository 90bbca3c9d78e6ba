/*
 * Holds the Intent extra keys that the schedule and meeting screens pass between each other, and
 * the SelectIdType enum for classifying selected ids. A value only arrives if the sender and the
 * receiver use the same key constant, so the key strings must stay distinct. SelectIdType is set
 * by ScheduleRouter.checkSelectedIdType and stored on invitees.
 */
package com.brivario.schedule.utils;

public class ScheduleConst {

    /**
     * The page-type value tells the meeting screen which mode to open in. ScheduleRouter passes
     * MeetingEnum.MEETING_CREATE.code for a new meeting.
     */
    public static String INTENT_MEETING_PAGE_TYPE = "intent_meeting_page_type"; //页面类型标识，创建会议、更改会议、点击普通的会议
    public static String INTENT_MEETING_ORDER_INFO = "intent_meeting_order_info"; //会议详情
    public static String INTENT_MEETING_IS_PASSED_PERIOD = "intent_meeting_is_passed_period";
    public static String INTENT_MEETING_ORDER_IS_PASSED = "intent_meeting_order_is_passed";
    public static String INTENT_MEETING_ORDER_RELEVANT_FLAG = "intent_meeting_order_relevantFlag";
    public static String INTENT_MEETING_DATE_IS_TODAY = "intent_meeting_date_is_today";//当天会议只读场景
    public static String INTENT_MEETING_ROOM_INFO = "intent_meeting_room_info";//根据地点，点击进入会议室详情页面,MeetingRoomInfo类型
    public static String INTENT_MEETING_FROM_CREATE_SCHEDULE = "intent_meeting_from_createSchedule";//从创建日程进入时会议不能修改参会人和时间日期
    public static String INTENT_MEETING_DRAFT_MESSAGE_UID = "intent_meeting_draft_message_uid";//草稿标识
    public static String INTENT_MEETING_DRAFT_NOTE_TYPE = "intent_meeting_draft_type";//草稿功能类型
    public static String INTENT_MEETING_DRAFT_NOTE_ID = "intent_meeting_draft_noteId";//草稿id

    public static String INTENT_MEETING_AREA = "intent_meeting_area";

    /**
     * The meeting start is sent under separate keys for a date, a Calendar, and year, month and
     * day. The receiver must read the same keys the sender wrote.
     */
    public static String INTENT_MEETING_START_DATE = "intent_meeting_start_date";
    public static String INTENT_MEETING_START_CALENDAR = "intent_meeting_start_calendar";
    public static String INTENT_MEETING_YEAR = "intent_meeting_year";
    public static String INTENT_MEETING_MONTH = "intent_meeting_month";
    public static String INTENT_MEETING_DAY = "intent_meeting_day";

    public static String INTENT_MEETING_FLOOR = "intent_meeting_floor";
    public static String INTENT_MEETING_ROOM = "intent_meeting_room";//会议室详情
    /**
     * This key's value is upper case, unlike the others. Only its exact text matters, so the
     * sender and the receiver must use this constant.
     */
    public static String INTENT_MEETING_ROOM_BOOKING_INFO = "INTENT_MEETING_ROOM_BOOKING_INFO";//会议室预订信息
    public static String INTENT_MEETING_FORBID_INFO = "intent_meeting_forbid_info";//会议禁止创建
    public static String INTENT_MEETING_FORBID_CREATE_HINT = "intent_meeting_forbid_create_hint";//会议禁止创建提示语

    /**
     * Hour and minute are sent as separate extras next to the date keys.
     */
    public static String INTENT_MEETING_HOUR = "intent_meeting_hour";
    public static String INTENT_MEETING_MINUTE = "intent_meeting_minute";

    public enum SelectIdType {
        /**
         * Each constant's value is declared explicitly as 0, 1 or 2. Code that stores or compares
         * value depends on these numbers and not on declaration order.
         */
        STAFF(0), GROUP(1), ORGNIZATION(2);

        public final int value;

        SelectIdType(int value) {
            this.value = value;
        }
    }
}
