/*
 * Converts between epoch milliseconds, Date objects and formatted strings, and builds short
 * schedule labels, all through static methods that share no state. Each call creates its own
 * SimpleDateFormat or Calendar, so results follow the device's default time zone and locale at
 * call time. The schedule helpers use getFormatTime for zero padding, and use getTodayMorning and
 * getTodayNight to decide whether a timestamp falls today.
 */
package cn.rongcloud.rce.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public final static String LOG_TAG = "diff";


    /**
     * 格式化当前时间
     */
    public static String getStringToday(String timeFormat) {
        Date currentTime = new Date();
        // A fresh formatter on every call means callers never share a SimpleDateFormat, which is
        // not thread-safe. An invalid pattern throws IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(timeFormat);
        return formatter.format(currentTime);
    }


    public static String formatTimeSimple(long time, String formatStr) {
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern(formatStr);
        Date dt = new Date();
        dt.setTime(time);
        return format.format(dt);
    }

    /**
     * 按指定格式将时间字符串转换成时间戳
     */
    public static long formatTimeStringToMillis(String time, String formatStr) {
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern(formatStr);
        // Returns 0 when time does not match formatStr.
        String millseconds = "0";
        try {
            // Parsing starts at the beginning of time and may ignore trailing text, so "12:30xyz"
            // with "HH:mm" still parses.
            millseconds = String.valueOf(format.parse(time).getTime());
            millseconds = millseconds.substring(0, millseconds.length());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Long.parseLong(millseconds);
    }

    // date类型转换为String类型

    // formatType格式为yyyy-MM-dd HH:mm:ss//yyyy年MM月dd日 HH时mm分ss秒

    // data Date类型的时间

    public static String dateToString(Date data, String formatType) {
        return new SimpleDateFormat(formatType).format(data);

    }

    // string类型转换为date类型
    // strTime要转换的string类型的时间

    // formatType要转换的格式yyyy-MM-dd HH:mm:ss//yyyy年MM月dd日 HH时mm分ss秒
    public static Date stringToDate(String strTime, String formatType) {
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        Date date = null;
        try {
            // A ParseException gives null instead of propagating, so callers must check for null.
            date = formatter.parse(strTime);
        } catch (ParseException e) {
            return null;

        }
        return date;
    }


    /**
     * 比较两个时间之间差值 (分钟)
     */
    public static long compareMin(Date startDate, Date endDate) {
        long diff = 0;
        // If either date is null the result is 0, the same as for two equal dates.
        if (startDate != null && endDate != null) {
            if (endDate.getTime() >= startDate.getTime()) {
                diff = endDate.getTime() - startDate.getTime();
            } else if (endDate.getTime() < startDate.getTime()) {
                // An end before the start is taken to fall on the next day. Start 23:50 and end
                // 00:10 of one day give -85,200,000 + 86,400,000 = 1,200,000 ms, which is 20
                // minutes. If end is more than a day earlier the sum stays negative, and Math.abs
                // makes it positive.
                diff = endDate.getTime() + 24 * 60 * 60 * 1000 - startDate.getTime();
            }
            // Integer division drops the leftover seconds, so 90 seconds gives 1.
            return (Math.abs(diff) / (1000 * 60));
        }
        return 0;
    }


    /**
     * * 在指定时间点的基础上,添加几分钟
     */
    public static Date addMinutes(Date srcTime, int minute) {
        if (srcTime == null) return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(srcTime);
        // Calendar carries overflow into hours and days, and a negative minute subtracts.
        cal.add(Calendar.MINUTE, minute);
        return cal.getTime();

    }

    /**
     * * 在指定时间点的基础上,添加几分钟
     *
     * @param srcTime    源时间
     * @param minute     增加的分钟数量
     * @param formatTime 时间 格式
     */
    public static String addMinutes(String srcTime, int minute, String formatTime) {
        if (srcTime == null) return null;
        // The string is parsed and re-formatted with the same pattern. With "HH:mm", input "23:50"
        // plus 20 gives "00:10", and input that fails to parse gives null.
        Date date = stringToDate(srcTime, formatTime);
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minute);
        return dateToString(cal.getTime(), formatTime);
    }

    /**
     * 时间格式转变
     */
    public static String getScheduleTime(int year, int month, int day, int hour, int min) {
        StringBuilder builder = new StringBuilder();
        // Yields year/MM/dd HH:mm, with every part except the year padded to two digits. month
        // must already be 1-based, so month 3, day 5, hour 9 and minute 7 give .../03/05 09:07.
        builder.append(year).append("/").append(getFormatTime(month)).append("/").append(getFormatTime(day));
        builder.append(" ").append(getFormatTime(hour)).append(":").append(getFormatTime(min));
        return builder.toString();
    }

    private static String getFormatTime(int t) {
        StringBuilder builder = new StringBuilder();
        // Only values below 10 get a leading zero: 7 becomes "07", while 12 stays "12".
        if (t < 10) {
            builder.append("0").append(t);
        } else {
            builder.append(t);
        }
        return builder.toString();
    }


    public static String getDefaultScheduleTime() {
        Calendar instance = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added before formatting.
        return getScheduleTime(instance.get(Calendar.YEAR), instance.get
                (Calendar.MONTH) + 1, instance.get(Calendar.DAY_OF_MONTH), instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE));
    }

    public static String getScheduleTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);


        String s;
        // Both bounds are strict, so a time at exactly today's first or last millisecond gets the
        // full form. Any other time today shows only HH:mm.
        if (time > getTodayMorning() && time < getTodayNight()) {
            StringBuilder sb = new StringBuilder();
            sb.append(getFormatTime(hour));
            sb.append(":");
            sb.append(getFormatTime(min));
            s = sb.toString();
            return s;
        } else {
            s = getScheduleTime(year, month + 1, day, hour, min);
        }
        return s;
    }

    public static long getTodayMorning() {
        Calendar calendar = Calendar.getInstance();
        // Only the time fields are reset, so the date stays today in the default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getTodayNight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * 是否是同一年
     */
    public static boolean isCurrentYear(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
        String yearString = dateFormat.format(time);
        int year = Integer.parseInt(yearString);
        Calendar cal = Calendar.getInstance();

        return cal.get(cal.YEAR) == year;
    }

    /**
     * 显示时区时间
     */
    public static String showTimeView(int hour) {
        String dateView = null;
        // Hours 22 to 24 map to night, 0 to 6 to early morning, 7 to 12 to morning and 13 to 21 to
        // afternoon. Any hour outside 0 to 24 returns null.
        if (hour >= 22 && hour <= 24) {
            dateView = "晚上";
        } else if (hour >= 0 && hour <= 6) {
            dateView = "凌晨";
        } else if (hour > 6 && hour <= 12) {
            dateView = "上午";
        } else if (hour > 12 && hour < 22) {
            dateView = "下午";
        }
        return dateView;
    }
}
