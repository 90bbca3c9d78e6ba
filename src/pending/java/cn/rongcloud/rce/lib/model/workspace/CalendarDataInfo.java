/*
 * Plain public-field shape for one calendar day: week, date and day description strings, plus a
 * nested lunar calendar block.
 */
package cn.rongcloud.rce.lib.model.workspace;

public class CalendarDataInfo {
    public LunarCalendar lunarCalendar;
    public String week;
    public String date;
    public String dayInfo;

    public static class LunarCalendar {
        public String lunarYear;
        public String lunarMonth;
        public String lunarDay;
        public String lunarTerm;
        public String lunarFestival;
        public String solarFestival;
        public String zodiac;
        /**
         * Primitive flag, so it reads false when never set.
         */
        public boolean leap;
    }
}
