/*
 * Groups event types for the workspace screens. Result events pair a final success flag and
 * RceErrorCode with the loaded payload. The refresh events carry a time range, attendance totals
 * or nothing. The calendar exception event carries its entries plus a shared map from exception
 * type keys to display labels.
 */
package io.rong.imkit.model.workspace;

import io.rong.imkit.RceErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkSpaceEvent {
    /**
     * Like the other result events, its fields are final and set once. Nothing here requires a
     * payload when isSuccess is false.
     */
    public static class CalendarDataEvent {
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final CalendarDataInfo calendarDataInfo;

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

    public static class ClockInRecordInfoEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final ClockInRecordInfo clockInRecordInfo;

        public ClockInRecordInfoEvent(boolean isSuccess, RceErrorCode rceErrorCode, ClockInRecordInfo clockInRecordInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.clockInRecordInfo = clockInRecordInfo;
        }
    }

    public static class calendarDetailRecordInfoEvent{
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final CalendarDetailRecordInfo calendarDetailRecordInfo;

        public calendarDetailRecordInfoEvent(boolean isSuccess, RceErrorCode rceErrorCode, CalendarDetailRecordInfo calendarDetailRecordInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.calendarDetailRecordInfo = calendarDetailRecordInfo;
        }
    }

    /**
     * Unlike the result events, these fields are not final, so a receiver can change them after
     * the event is posted.
     */
    public static class WorkAttendanceSignRefreshEvent{
        public String startTime;
        public String endTime;

        public WorkAttendanceSignRefreshEvent(String startTime, String endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    public static class WorkAttendanceTotalCountRefreshEvent{
        /**
         * Keeps the Data reference it is given, so later changes to that object show through the
         * event.
         */
        public CalendarDetailRecordInfo.TotalDataCount.Data data;

        public WorkAttendanceTotalCountRefreshEvent(CalendarDetailRecordInfo.TotalDataCount.Data data) {
            this.data = data;
        }
    }

    /**
     * Carries no data; posting an instance is the whole signal.
     */
    public static class WorkAttendanceTodaySignRefreshEvent{
        public WorkAttendanceTodaySignRefreshEvent() {
        }
    }

    public static class WorkAttendanceCalendarExceptionEvent{
        public List<EventData> eventDataList;
        /**
         * Static and filled once when the class loads, so all instances share one map. It is
         * public and not final, so any code can replace or change it. Only three keys are put:
         * absenteeism, late and leaveEarly.
         */
        public static Map<String, String> eventTypeMap;

        static {
            eventTypeMap = new HashMap<>();
            eventTypeMap.put("absenteeism", "旷工");
            eventTypeMap.put("late", "迟到");
            eventTypeMap.put("leaveEarly", "早退");
        }

        public static class EventData{
            public String time;
            public String eventTypeValue;

            /**
             * The eventType argument is stored as given in eventTypeValue; it is not looked up in
             * eventTypeMap here.
             */
            public EventData(String time, String eventType) {
                this.time = time;
                this.eventTypeValue = eventType;
            }
        }

        /**
         * Keeps the list reference passed in, without copying it.
         */
        public WorkAttendanceCalendarExceptionEvent(List<EventData> eventDataList) {
            this.eventDataList = eventDataList;
        }
    }
}
