/*
 * Holds one calendar day as public fields: the date, its day and week text, and a nested
 * LunarCalendar with lunar date parts, zodiac, festivals, term and a leap flag.
 */
package io.rong.imkit.model.workspace;

public class CalendarDataInfo {

    public LunarCalendar lunarCalendar;
    public String date;
    public String dayInfo;
    public String week;


    public static class  LunarCalendar{
        public String lunarDay;
        public String lunarYear;
        public String lunarMonth;
        public String zodiac;
        public String lunarFestival;
        public String solarFestival;
        public String lunarTerm;
        public boolean leap;
    }
}
