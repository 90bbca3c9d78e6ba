package com.brivario.schedule;

/**
 * Events within the schedule screens.
 */
public class ScheduleEvent {

    /**
     * The calendar moved to a day (dayOfMonth 0 when only the month changed); the title bar shows
     * its year and month. month is 1-based.
     */
    public static class SelectCalendarEvent {
        private final int year;
        private final int month;
        private final int dayOfMonth;

        public SelectCalendarEvent(int year, int month, int dayOfMonth) {
            this.year = year;
            this.month = month;
            this.dayOfMonth = dayOfMonth;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }
    }
}
