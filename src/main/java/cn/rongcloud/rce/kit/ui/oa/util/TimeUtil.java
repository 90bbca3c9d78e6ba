/*
 * Static date helpers: they parse and format date strings, measure elapsed time as days, hours and
 * minutes, and read calendar fields for today. StringToDate is the shared entry point for string
 * input, and the period helpers feed their millisecond values into getMinutesPeriod(long, long).
 * Results are returned in the small Day and Year holders.
 */
package cn.rongcloud.rce.kit.ui.oa.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
    private static final String TAG = "TimeUtil";

    /**
     * Takes the absolute difference, so argument order never matters, and splits it into whole
     * days, hours and minutes. Leftover seconds are dropped, except that a difference under one
     * minute counts as one minute. For example, 90,061,000 ms gives 1 day (86,400,000), 1 hour
     * (3,600,000) and 1 minute (61,000 truncated). A 30,000 ms difference gives 0, 0, 1, and zero
     * gives 0, 0, 0.
     */
    public static Day getMinutesPeriod(long time, long startTime) {
        long diff = Math.abs(startTime - time);
        long day = diff / (24 * 60 * 60 * 1000);
        long hour = diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
        long min = diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) / (60 * 1000);
        // 不足一分钟按一分钟计
        if (day == 0 && hour == 0 && min == 0 && diff % (60 * 1000) > 0) {
            min = 1;
        }
        return new Day(day, hour, min);
    }

    public static Day getMinutesPeriod(Date time, Date startTime) {
        return getMinutesPeriod(time.getTime(), startTime.getTime());
    }

    /**
     * Counts from the parsed time, moved forward to 09:00:00 of that same day if it is earlier. If
     * parsing fails, StringToDate returns now, so today is the day used.
     */
    public static Day getMinutesPeriodEarlyNine(String time, String format) {
        Date date = StringToDate(time, format);

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        long now=System.currentTimeMillis();

        Calendar c1 = Calendar.getInstance();
        // Calendar.set with these fields does not clear MILLISECOND, so this boundary keeps the
        // milliseconds of the moment getInstance ran.
        c1.set(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),9,0,0);
        Date earlyNine = c1.getTime();

        Calendar c2 = Calendar.getInstance();
        c2.set(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),23,59,59);
        c2.getTime();

        Calendar c4 = Calendar.getInstance();
        c4.set(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),05,59,59);
        // endOfDay is read from c2, which is 23:59:59 of the parsed day.
        Date endOfDay = c2.getTime();

        long startTime = date.getTime();
        if (date.getTime() < earlyNine.getTime()) {
            startTime = earlyNine.getTime();
        }

        // The end is now, capped at endOfDay once now has passed it.
        long endTime = System.currentTimeMillis();

        if(now > endOfDay.getTime()){
            endTime = endOfDay.getTime();
        }

        return getMinutesPeriod(startTime, endTime);
    }

    /**
     * Elapsed time between the parsed moment and now; because of the absolute value, future
     * moments give a positive span too.
     */
    public static Day getMinutesPeriod(String time, String format) {
        Date t = StringToDate(time, format);
        return getMinutesPeriod(t.getTime(), System.currentTimeMillis());
    }

    /**
     * Whole days since the given time, truncated toward zero: 36 hours ago gives 1, and a future
     * time gives 0 or a negative count.
     */
    public static long getDayCount(long time) {
        long diff = System.currentTimeMillis() - time;
        return diff / 1000 / 60 / 60 / 24;
    }

    public static long getDayCount(String time, String format) {
        Date date = StringToDate(time, format);
        return getDayCount(date.getTime());
    }

    /**
     * Returns true only when DAY_OF_WEEK is 7 (Saturday) or 1 (Sunday), and false for Monday
     * through Friday.
     */
    public static boolean isWeekDay(String time, String format) {
        Date date = StringToDate(time, format);
        Calendar calendar = new SimpleDateFormat(format).getCalendar();
        calendar.setTime(date);
        if (calendar.get(Calendar.DAY_OF_WEEK) == 7) {
            return true;
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
            return true;
        }

        return false;
    }

    /**
     * 得到当前的日期 , 月份+1
     */
    public static Year getTodayYearMonth() {
        Calendar c = Calendar.getInstance();
        // Setting the zone before reading makes the field reads below come from GMT+8 and not from
        // the device zone.
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new Year(year, month, day);
    }

    /**
     * 得到年月对应的最大的天
     */
    public static int getMonthLastDay(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, 1);
        cal.roll(Calendar.DATE, -1);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取当前日期是星期几（Calendar.DAY_OF_WEEK）
     */
    public static int getTodayWeek() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 返回本地时区今天 0 点 0 分 0 秒的时间戳
     */
    public static long getTodayZeroTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);//小时  
        c.set(Calendar.MINUTE, 0);//分钟  
        c.set(Calendar.SECOND, 0);//秒  
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Never returns null. On a parse failure it logs the error and returns the current time
     * instead, which callers then treat as the parsed value.
     */
    public static Date StringToDate(String date, String Format) {
        SimpleDateFormat sf = new SimpleDateFormat(Format);
        try {
            return sf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "日期格式转换错误");
        }
        return new Date();
    }

    public static String DateToString(Date date, String Format) {
        SimpleDateFormat sf = new SimpleDateFormat(Format);
        return sf.format(date);
    }

    /**
     * Parses and reformats with the same pattern, which normalises the text. Input that cannot be
     * parsed comes back as the current time in that pattern.
     */
    public static String fomatDateString(String date, String Format) {
        SimpleDateFormat sf = new SimpleDateFormat(Format);
        return sf.format(StringToDate(date, Format));
    }

    /**
     * Maps Calendar's DAY_OF_WEEK values 1 to 7 to Chinese day characters; any other number is
     * kept as digits, so 8 gives "周8".
     */
    public static String formatWeek(int week) {
        String caption = String.valueOf(week);
        if ("1".equals(caption)) {
            caption = "日";
        } else if ("2".equals(caption)) {
            caption = "一";
        } else if ("3".equals(caption)) {
            caption = "二";
        } else if ("4".equals(caption)) {
            caption = "三";
        } else if ("5".equals(caption)) {
            caption = "四";
        } else if ("6".equals(caption)) {
            caption = "五";
        } else if ("7".equals(caption)) {
            caption = "六";
        }

        return "周" + caption;
    }

    /**
     * 根据年月日和spe格式化日期
     */
    public static String formatDateBySplit(int year, int month, int date, String spe) {
        String dateString = year + spe;
        if (month < 10) {
            dateString += "0" + month;
        } else {
            dateString += month;
        }
        dateString += spe;
        if (date < 10) {
            dateString += "0" + date;
        } else {
            dateString += date;
        }

        return dateString;
    }

    /**
     * 输入年月和spe格式化字符串
     */
    public static String formatDateBySplit(int year, int month, String spe) {
        String dateString = year + spe;
        if (month < 10) {
            dateString += "0" + month;
        } else {
            dateString += month;
        }

        return dateString;
    }

    /**
     * Result of getMinutesPeriod; the minutes field is named minute.
     */
    public static class Day {
        public long days;
        public long hours;
        public long minute;

        public Day(long days, long hours, long minutes) {
            this.days = days;
            this.hours = hours;
            this.minute = minutes;
        }
    }

    /**
     * Holds today's date parts with a 1-based month.
     */
    public static class Year {
        public int year;
        public int month;
        public int day;

        public Year(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

}
