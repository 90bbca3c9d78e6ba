/*
 * Static helpers that format and parse dates with SimpleDateFormat patterns, shift times by
 * minutes, and build display strings for schedules. Each call creates its own formatter or
 * Calendar in the default locale and time zone, so calls share no state. getScheduleTime(long)
 * uses getTodayMorning and getTodayNight to choose between a time-only string and a full date
 * string, and getFormatTime zero-pads every field.
 */
package io.rong.imkit.rcelib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static final String LOG_TAG = "diff";

    /**
     * The current instant is formatted with the given pattern. An invalid pattern makes the
     * SimpleDateFormat constructor throw IllegalArgumentException.
     */
    public static String getStringToday(String dateFromat) {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(dateFromat);
        return formatter.format(currentTime);
    }

    /**
     * timeMillis is treated as epoch milliseconds and rendered with the pattern in the default
     * time zone.
     */
    public static String formatTimeSimple(long timeMillis,String pattern){
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern(pattern);
        Date date = new Date();
        date.setTime(timeMillis);
        return formatter.format(date);
    }



    public static long formatTimeStringToMillis(String timeDate,String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern(pattern);
        // Returns 0 when timeDate does not match pattern.
        String strMillis = "0";
        try {
            // DateFormat.parse(String) only needs a leading match, so text after a matching prefix
            // is ignored.
            Date date = formatter.parse(timeDate);
             strMillis = String.valueOf(date.getTime());
            strMillis = strMillis.substring(0,strMillis.length());
        }catch (ParseException e){
            e.printStackTrace();
        }
        return Long.parseLong(strMillis);
    }

    /**
     * Returns null on a parse failure instead of throwing. addMinutes(String, int, String) depends
     * on that null to return null itself.
     */
    public static Date stringToDate(String strTime, String formatType) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatType);
        Date date = null;
        try {
            date = sdf.parse(strTime);
        } catch (ParseException e) {
            date = null;
        }
        return date;
    }

    public static String dateToString(Date dataTime, String formatType) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatType);
        return sdf.format(dataTime);
    }

    /**
     * Returns whole minutes from date1 to date2. If date2 is earlier, it is treated as the next
     * day by adding 24 hours. For example, date1 at 23:50 and date2 at 00:10 of the same day gives
     * 00:10 + 24h − 23:50 = 20. Either null gives 0.
     */
    public static long compareMin(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return 0;
        }
        long diffMin = 0;
        if (date2.getTime() >= date1.getTime()) {
            diffMin = date2.getTime() - date1.getTime();
        } else if (date2.getTime() < date1.getTime()) {
            diffMin = date2.getTime() + 1000 * 60 * 60 * 24 - date1.getTime();
        }
        // abs only matters when date2 is more than a day earlier: 30 hours earlier becomes −6h and
        // yields 360.
        diffMin = Math.abs(diffMin);
        // Integer division truncates, so 90 seconds gives 1.
        diffMin = diffMin / (60 * 1000);
        return diffMin;
    }

    public static Date addMinutes(Date beginDate, int minutes) {
        if (beginDate == null) {
            return null;
        }
        Calendar date = Calendar.getInstance();
        date.setTime(beginDate);
        // Calendar.add carries into hours and days, and negative minutes move the time backward.
        date.add(Calendar.MINUTE, minutes);
        return date.getTime();
    }

    /**
     * The time is parsed, shifted and re-formatted with the same pattern, so the output keeps the
     * input's layout. Null or unparsable input gives null.
     */
    public static String addMinutes(String strTime, int minutes, String formatType) {
        if (strTime == null) {
            return null;
        }
        Date beginDate = stringToDate(strTime, formatType);
        if (beginDate == null) {
            return null;
        }
        Calendar date = Calendar.getInstance();
        date.setTime(beginDate);
        date.add(Calendar.MINUTE, minutes);
        Date endDate = date.getTime();
        return dateToString(endDate, formatType);
    }

    /**
     * Maps a 24-hour hour: 22–24 gives "晚上", 0–6 "凌晨", 7–12 "上午" and 13–21 "下午". Any value outside
     * 0–24 returns null.
     */
    public static String showTimeView(int hourday) {
        String time = null;
        if (hourday >= 22 && hourday <= 24) {
            time = "晚上";
        } else if (hourday >= 0 && hourday <= 6) {
            time = "凌晨";
        } else if (hourday > 6 && hourday <= 12) {
            time = "上午";
        } else if (hourday > 12 && hourday < 22) {
            time = "下午";
        }
        return time;
    }

    /**
     * month is 1-based. Month 3, day 7, hour 9, minute 5 gives year + "/03/07 09:05", and the year
     * is not padded.
     */
    public static String getScheduleTime(int year, int month,
                                         int day, int hour, int minute) {
        return year + "/" + getFormatTime(month) + "/" + getFormatTime(day)
                + " " + getFormatTime(hour) + ":" + getFormatTime(minute);
    }

    private static String getFormatTime(int time) {
        StringBuilder sb = new StringBuilder();
        // Values 0–9 get a leading zero; 10 and above are appended unchanged.
        if (time < 10) {
            sb.append("0");
            sb.append(time);
        } else {
            sb.append(time);
        }
        return sb.toString();
    }

    public static String getDefaultScheduleTime() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to match getScheduleTime's 1-based month.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        return getScheduleTime(year, month, day, hour, minute);
    }

    public static String getScheduleTime(long time) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // 时间和今天的零时零分及今天的23:59:59比较。今天日期显示‘时：分’，其它日期显示年月日。
        if (time > getTodayMorning() && time < getTodayNight()) { // 今天
            return getFormatTime(hour) + ":" + getFormatTime(minute);
        } else { // 非今天
            return getScheduleTime(year, month + 1, day, hour, minute);
        }
    }

    /**
     * 获取今天的零时零分
     */
    public static long getTodayMorning() {
        final Calendar c = Calendar.getInstance();
        // Clearing the time fields of the current instant gives today's 00:00:00.000 in the
        // default time zone.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 获取今天的晚上
     */
    public static long getTodayNight() {
        final Calendar c = Calendar.getInstance();
        // Setting the time fields to their last values gives today's 23:59:59.999.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    public static boolean isCurrentYear(long time) {
        //获取时间的年份
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // Format.format(Object) accepts a Number, so time is read as epoch milliseconds and only
        // its year digits are kept.
        int sendYear = Integer.parseInt(sdf.format(time));

        //获取当前的年份
        Calendar a = Calendar.getInstance();
        int currentYear = a.get(Calendar.YEAR);

        return currentYear == sendYear;
    }

}
