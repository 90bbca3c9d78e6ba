/*
 * Defines workspace event payloads. Four result events each pair a final success flag and error
 * code with the info object loaded for calendar data, greeting, clock-in records or calendar
 * detail. The rest carry refresh data: a start and end time range, a totals block, a list of
 * calendar exception entries, or nothing at all. Exception entries sit beside a shared static map
 * from type keys to display labels.
 */
package cn.rongcloud.rce.lib.model.workspace;

import cn.rongcloud.rce.lib.net.RceErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkSpaceEvent {

    public static class CalendarDataEvent {

        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final CalendarDataInfo calendarDataInfo;

        /**
         * Nothing here checks the arguments, so a null error code or info object passes through as
         * given; the same holds for the other three result events.
         */
        public CalendarDataEvent(boolean isSuccess, RceErrorCode rceErrorCode, CalendarDataInfo calendarDataInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.calendarDataInfo = calendarDataInfo;
        }
    }

    public static class GreetInfoEvent {
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final GreetInfo greetInfo;

        public GreetInfoEvent(boolean isSuccess, RceErrorCode rceErrorCode, GreetInfo greetInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.greetInfo = greetInfo;
        }
    }

    public static class ClockInRecordInfoEvent {
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final ClockInRecordInfo clockInRecordInfo;

        public ClockInRecordInfoEvent(boolean isSuccess, RceErrorCode rceErrorCode, ClockInRecordInfo clockInRecordInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.clockInRecordInfo = clockInRecordInfo;
        }
    }

    public static class calendarDetailRecordInfoEvent {
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final CalendarDetailRecordInfo calendarDetailRecordInfo;

        public calendarDetailRecordInfoEvent(boolean isSuccess, RceErrorCode rceErrorCode, CalendarDetailRecordInfo calendarDetailRecordInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.calendarDetailRecordInfo = calendarDetailRecordInfo;
        }
    }

    public static class WorkAttendanceSignRefreshEvent {
        /**
         * Unlike the result events, these fields are not final, so a receiver can overwrite the
         * range; no time format is enforced.
         */
        public String startTime;
        public String endTime;

        public WorkAttendanceSignRefreshEvent(String startTime, String endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    public static class WorkAttendanceTotalCountRefreshEvent {
        public CalendarDetailRecordInfo.TotalDataCount.Data data;

        /**
         * Stores the caller's Data reference itself, so later changes to that object show through
         * this event.
         */
        public WorkAttendanceTotalCountRefreshEvent(CalendarDetailRecordInfo.TotalDataCount.Data data) {
            this.data = data;
        }
    }

    public static class WorkAttendanceCalendarExceptionEvent {
        public List<EventData> eventDataList;
        /**
         * Static, so every instance shares it; the static block fills it once at class load with
         * three keys. Being a public mutable HashMap, any code can add entries. A lookup such as
         * get("late") returns its label, while a key outside those three returns null.
         */
        public static Map<String,String> eventTypeMap = new HashMap<>();

        static {
            eventTypeMap.put("absenteeism","旷工");
            eventTypeMap.put("late","迟到");
            eventTypeMap.put("leaveEarly","早退");
        }

        public WorkAttendanceCalendarExceptionEvent(List<EventData> eventDataList) {
            this.eventDataList = eventDataList;
        }

        public static class EventData {
            public String time;
            public String eventTypeValue;

            /**
             * Nothing here ties eventTypeValue to eventTypeMap; the caller chooses what string to
             * store.
             */
            public EventData(String time, String eventTypeValue) {
                this.time = time;
                this.eventTypeValue = eventTypeValue;
            }
        }
    }

    /**
     * Carries no data; its type alone signals the refresh.
     */
    public static class WorkAttendanceTodaySignRefreshEvent {

    }
}
