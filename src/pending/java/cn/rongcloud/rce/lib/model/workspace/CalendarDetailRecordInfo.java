/*
 * Holds one day's attendance detail: week and date strings, a calendar payload with lists of
 * abnormal and normal days plus a URL string, and a block of four numeric totals. All of these are
 * public-field holders with no logic.
 */
package cn.rongcloud.rce.lib.model.workspace;

import java.util.List;

public class CalendarDetailRecordInfo {
    public Calendar calendarData;
    public String week;
    public String date;
    public TotalDataCount abnormalData;

    public static class TotalDataCount {
        public Data data;

        public static class Data {
            public double totalLeave;
            public double Overtime;
            public double homeLate;
            public double leaveEarly;

            /**
             * Each total is set to zero explicitly, which matches Java's default for doubles, so a
             * fresh Data reports zero for all four counts.
             */
            public Data() {
                totalLeave = 0.0;
                Overtime = 0.0;
                homeLate = 0.0;
                leaveEarly = 0.0;
            }
        }
    }

    public static class Calendar {
        public CalendarNewData calendarNewData;

        public static class CalendarNewData {
            public List<AbnormalData> abnormalData;
            public List<NormalData> calendarData;
            public String oaUrl;

            public static class AbnormalData {
                public String date;
                public String type;
            }

            public static class NormalData {
                public int isRest;
                public int year;
                public String processNotes;
                public String week;
                /**
                 * An array, so one day can carry several type strings; it stays null unless
                 * assigned.
                 */
                public String[] type;
                public String Afternoon;
                public String Morning;
                public String time;
                public String status;
                public boolean isWorkingDay;
            }
        }
    }
}
