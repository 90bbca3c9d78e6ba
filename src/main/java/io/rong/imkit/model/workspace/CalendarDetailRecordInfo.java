/*
 * Holds a day's attendance detail as nested public-field classes. TotalDataCount.Data totals
 * leave, overtime, lateness and early leave. Calendar.CalendarNewData lists normal and abnormal
 * day entries along with an oaUrl string.
 */
package io.rong.imkit.model.workspace;

import java.util.List;

public class CalendarDetailRecordInfo {

    public String date;
    public String week;
    public TotalDataCount abnormalData;
    public Calendar calendarData;

    public static class TotalDataCount{
        public Data data;
        public static class Data{
            /**
             * The totals start at 0, so a Data built without values reads as no leave, overtime or
             * lateness rather than null.
             */
            public double totalLeave = 0;
            public double Overtime = 0;
            public double homeLate = 0;
            public double leaveEarly = 0;
        }
    }

    public static class Calendar{

        public CalendarNewData calendarNewData;

        public static class CalendarNewData{
            public List<CalendarNewData.NormalData> calendarData;
            public List<CalendarNewData.AbnormalData> abnormalData;
            public String oaUrl;


            public static class NormalData{
                public String week;
                public String time;
                /**
                 * type is an array, so one normal entry can carry several type strings. It is null
                 * until set.
                 */
                public String[] type;
                public String status;
                public String processNotes;
                /**
                 * isRest is an int while isWorkingDay is a boolean. They are separate fields with
                 * no link kept between them.
                 */
                public int isRest;
                public String Morning;
                public String Afternoon;
                public int year;
                public boolean isWorkingDay;
            }

            public static class AbnormalData{
                public String date;
                public String type;
            }
        }
    }
}
