/*
 * Static date and time helpers for a scheduling screen. They parse and format strings with
 * SimpleDateFormat in the device's default locale and time zone, and split spans between two
 * instants into days, hours and minutes held in Day. They also find midnights and round Calendar
 * values to quarter-hour marks to build lists of selectable meeting start times. timeList is
 * shared, read-only state: the ordered minute marks that the slot-list builder indexes into. Many
 * methods read the system clock, so their results depend on the moment of the call.
 */
package com.brivario.schedule.utils;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;

import com.brivario.schedule.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <pre>
 * 日期工具类
 * <p/>
 * </pre>
 */
public class TimeUtil {

    /**
     * Log tag used when StringToDate fails to parse.
     */
    private static final String TAG = "TimeUtil";
    private static final List<Integer> timeList;
    public static final String PATTERN_TIME = "HH:mm";
    public static final String PATTERN_DATE = "yyyy-MM-dd";
    public static final HashMap<String, String> weekMap = new HashMap<>();
    //会议最短时长
    public static final int MEETING_MINUTE_MIN = 30;
    //会议最大时长
    public static final int MEETING_MINUTE_MAX = 2 * 60;

    static {
        // Kept in ascending order, because getCurrentAfter15List finds the start minute by index
        // and walks forward from there.
        timeList = new ArrayList<>();
        timeList.add(0); // 00分
        timeList.add(15); // 15分
        timeList.add(30); // 30分
        timeList.add(45); // 45分
    }


    /**
     * 任意天的零点时间
     *
     * @param day 是今天的几天后的天数
     * @return
     */
    public static long getStartOfDayOfPreOrAfterDayInMillis(int day) {//以正在的时间节点为起始开始推算给定的时间
        // Calendar.getInstance uses the default time zone and the current instant, and add carries
        // over month and year boundaries, so a negative day gives earlier days.
        Calendar calendar = Calendar.getInstance(); //当前时间

        /**
         * 时间计算到需要的起始时间
         */
        calendar.add(Calendar.DATE, day);   //时间加减
        // Each field down to the millisecond is cleared, so the result is exact local midnight;
        // for example, day = 1 at 15:30 today gives 00:00:00.000 tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, 0);  //时间当天凌晨
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();//时间转毫秒

    }


    /**
     * A span split into whole days, leftover hours (0-23) and leftover minutes (0-59), as
     * getMinutesPeriod builds it.
     */
    public static class Day {
        public long days;
        public long hours;
        public long minute;

        public Day(long days, long hours, long minute) {
            this.days = days;
            this.hours = hours;
            this.minute = minute;
        }
    }


    /**
     * A calendar date with a 1-based month, as getTodayYearMonth fills it.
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




    /**
     * 两个时间差,结果为day/hours/minute
     *
     * @param startTime long: 开始时间
     * @param endTime   long: 结束时间
     * @return Day: day/hours/minute
     */
    public static Day getMinutesPeriod(long startTime, long endTime) {
        // Taking the absolute value makes argument order irrelevant, so every field of the result
        // is non-negative.
        long between = Math.abs(endTime - startTime);
        // Each unit is taken from the total, then the larger units are subtracted; 90,061,000 ms
        // gives day 1, hour 25 - 24 = 1, min 1501 - 1440 - 60 = 1, and the leftover second is
        // dropped.
        long day = between / (24 * 60 * 60 * 1000);
        long hour = between / (60 * 60 * 1000) - day * 24;
        long min = between / (60 * 1000) - day * 24 * 60 - hour * 60;

        // 只要还有时间,最少算1分钟
        if (day == 0 && hour == 0 && min == 0 && between % (60 * 1000) > 0) {
            // Only a nonzero span under one minute is rounded up, so 30,000 ms gives 0/0/1 while 0
            // ms stays 0/0/0; longer spans still drop seconds.
            min = 1;
        }
        return new Day(day, hour, min);
    }


    /**
     * Unlike Calendar, month here is 1-12, and LocalDate.of throws DateTimeException for
     * out-of-range values.
     */
    public static LocalDate getLocalDate(int year, int month, int day) {
        return LocalDate.of(year, month, day);
    }

    /**
     * 毫秒转分钟
     *
     * @param time
     * @return
     */
    public static long formatMillsToMinute(long time) {
        // Integer division truncates, so 119,999 ms gives 1.
        return time / 1000 / 60;
    }


    /**
     * 传入的日期加时间可能不一定,因为时间有可能不存在
     *
     * @param dateTime
     * @return 数据格式参考 String[] {日期，时间} String[] {"2019-08-08", "08:08"} {"", "02:02"}
     */
    public static String[] getTimeSplit(String dateTime) {
        // A null or empty input returns an array holding two nulls, not empty strings, unlike the
        // other branches.
        if (TextUtils.isEmpty(dateTime)) {
            return new String[2];
        }
        // Everything before the last space is the date, and everything after it is the time, so
        // input with two spaces between the parts keeps a trailing space on the date.
        int spaceIndex = dateTime.lastIndexOf(' ');   // " " 空格的字符索引
        if (spaceIndex != -1) {//时间分割
            return new String[]{dateTime.substring(0, spaceIndex), dateTime.substring(spaceIndex + 1)};
        }
        // 没有空格，智能判断是日期还是时间
        return smartGuessDateTime(dateTime);
    }

    /**
     * 智能判断字符串是日期还是时间
     * 使用正则表达式进行更精确的匹配
     *
     * @param dateTime 待判断的字符串
     * @return 包含日期和时间的字符串数组，格式为 {日期, 时间}
     */
    private static String[] smartGuessDateTime(String dateTime) {
        // 时间格式正则：匹配 HH:mm 或 H:mm 格式
        String timePattern = ".*\\d{1,2}:\\d{2}.*";

        // 如果包含冒号且符合时间格式，认为是时间
        if (dateTime.contains(":") && (dateTime.matches(timePattern) ||
                dateTime.matches(".*\\d{1,2}:\\d{2}:\\d{2}.*"))) {
            // Any string containing one or two digits, a colon and two digits counts as a time;
            // "8:05" gives {"", "8:05"}, while "8:5" falls through as a date.
            return new String[]{"", dateTime};
        }
        // 其他情况默认为日期
        return new String[]{dateTime, ""};
    }


    /**
     * 2019-08-08  12:12/12:12:22
     * 一般会精确到分   需要请自己重写
     *
     * @param time
     * @param pattern "yyyy-MM-dd  HH:mm/HH:mm:ss:SSS"
     * @return
     */
    public static String formatTimeSimpleToStringByDefaultLocal(long time, String pattern) {
        // A new formatter is built per call because SimpleDateFormat keeps mutable state; it uses
        // the default locale and time zone.
        SimpleDateFormat myFmt = new SimpleDateFormat(pattern, Locale.getDefault());
        Date date = new Date();
        date.setTime(time);
        return myFmt.format(date);
    }


    /**
     * Appends only nonzero units, in day, hour, minute order, with no separator between them. A
     * zero span gives "". One day and five minutes with units "days" and "minutes" gives "1 day5
     * minutes".
     */
    public static String formatMinutesPeriod(long beginDate, long endDate, String day, String hour, String minute) {
        Day dayM = TimeUtil.getMinutesPeriod(beginDate, endDate);
        StringBuilder durationSb = new StringBuilder();
        if (dayM != null) {
            long days = dayM.days;
            long hours = dayM.hours;
            long minutes = dayM.minute;
            if (days != 0) {
                durationSb.append(formatDurationUnit(days, day));
            }
            if (hours != 0) {
                durationSb.append(formatDurationUnit(hours, hour));
            }
            if (minutes != 0) {
                durationSb.append(formatDurationUnit(minutes, minute));
            }
        }
        return durationSb.toString();
    }

    private static String formatDurationUnit(long value, String unit) {
        // With no unit, only the bare number is returned.
        if (TextUtils.isEmpty(unit)) {
            return String.valueOf(value);
        }
        String finalUnit = unit.trim();
        // An ASCII first character marks a Latin unit, which gets a space before it and may lose a
        // plural "s"; value 1 with "hours" gives "1 hour", and value 2 gives "2 hours".
        boolean hasLatinUnit = !finalUnit.isEmpty() && finalUnit.charAt(0) < 128;
        if (hasLatinUnit && value == 1 && finalUnit.endsWith("s") && finalUnit.length() > 1) {
            // Keep singular English units ("1 day"), but preserve localized resources ("2 個月").
            finalUnit = finalUnit.substring(0, finalUnit.length() - 1);
        }
        return hasLatinUnit ? value + " " + finalUnit : value + finalUnit;
    }

    /**
     * 两个日期差,结果为day/hours/minute
     *
     * @param startTime Date: 开始时间
     * @param endTime   Date: 结束时间
     * @return Day: day/hours/minute
     */
    public static Day getMinutesPeriod(Date startTime, Date endTime) {
        // Delegates on epoch milliseconds, so both Dates must be non-null.
        return getMinutesPeriod(startTime.getTime(), endTime.getTime());
    }

    /**
     * 早上9点后的开始与结束时间
     */
    public static Day getMinutesPeriodEarlyNine(String startTime, String pattern) {
        // An unparseable start becomes the current time, which makes the span near zero.
        Date beginTime = TimeUtil.StringToDate(startTime, pattern);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginTime);
        long currentTime = System.currentTimeMillis();
        /*
         * 上午九点
         */
        Calendar nineCalendar = Calendar.getInstance();
        // The 9:00 boundary is placed on the start's own calendar day.
        nineCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), 9, 0, 0);
        long nineTime = nineCalendar.getTime().getTime();
        /**
         * 23：59：59
         */
        Calendar bigNightCalendar = Calendar.getInstance();
        bigNightCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), 23, 59, 59);
        // The end-of-day boundary is also on the start's day, not today.
        long bigNightLong = bigNightCalendar.getTime().getTime();

        Calendar smallNightCalendar = Calendar.getInstance();
        smallNightCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), 5, 59, 59);
        long smallNightLong = smallNightCalendar.getTime().getTime();


        // The start is raised to 9:00 if earlier, and the end is capped at 23:59:59 of the start's
        // day once now is past it. A start at 07:30 today with now 10:00 gives 1 h. A start at
        // 20:00 yesterday gives 3 h 59 min.
        long calendarTime = beginTime.getTime();
        long nowDate = System.currentTimeMillis();
        if (beginTime.getTime() < nineTime) {
            calendarTime = nineTime;
        }
        if (currentTime > bigNightLong) {
            nowDate = bigNightLong;
        }
        return getMinutesPeriod(calendarTime, nowDate);
    }


    /**
     * 两个日期差,结果为day/hours/minute
     *
     * @param startTime String: 开始时间
     * @param pattern   pattern of the returned string--格式
     * @return Day: day/hours/minute
     */
    public static Day getMinutesPeriod(String startTime, String pattern) {
        // Measures from the parsed time to now; because of the absolute value, a future time gives
        // the time remaining.
        Date beginTime = TimeUtil.StringToDate(startTime, pattern);
        long calendarTime = beginTime.getTime();
        long nowDate = System.currentTimeMillis();
        return getMinutesPeriod(calendarTime, nowDate);
    }


    /**
     * 时间差--->从某个时间到现在相差的天数
     *
     * @param startTimeLong
     * @return
     */
    public static long getDayCount(long startTimeLong) {
        long startTime = startTimeLong;
        long endTime = System.currentTimeMillis();
        // Counts whole 24-hour blocks, truncating toward zero, not calendar days: 47 h gives 1, a
        // start 2 h ago across midnight gives 0, and a start 30 h ahead gives -1.
        long day = (endTime - startTime) / 1000 / 60 / 60 / 24;
        return day;
    }


    /**
     * 时间差--->从某个时间到现在相差的天数
     *
     * @param startTime 开始日期(String)
     * @param pattern   对应的日期格式
     * @return
     */
    public static long getDayCount(String startTime, String pattern) {
        // A parse failure yields now, so the count becomes 0.
        Date beginTime = TimeUtil.StringToDate(startTime, pattern);
        long calendarTime = beginTime.getTime();
        return getDayCount(calendarTime);
    }

    /**
     * 判断是否为周六周日
     *
     * @param date    传入的时间
     * @param pattern 对应的time-pattern
     * @return
     */
    public static boolean isWeekDay(String date, String pattern) {
        // Reads the day of week of the parsed instant and returns true for Saturday and Sunday
        // only.
        Date beginTime = TimeUtil.StringToDate(date, pattern);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Calendar calendar = sdf.getCalendar();
        calendar.setTime(beginTime);
        if (Calendar.SATURDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
            return true;
        } else if (Calendar.SUNDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
            return true;
        }
        return false;
    }


    /**
     * 获取今日对应年月日
     *
     * @return
     */
    public static Year getTodayYearMonth() {
        Calendar instance = Calendar.getInstance();
        instance.setTimeZone(TimeZone.getDefault());

        int year = instance.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added to return 1-12.
        int month = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DAY_OF_MONTH);

        return new Year(year, month, day);
    }

    /**
     * 根据指定日期获取月份中有多少天
     *
     * @param year
     * @param month
     * @return
     */
    public static int getMonthLastDay(int year, int month) {
        // The month argument is 1-based; rolling the 1st back by one day wraps within the month to
        // its last day, so a leap-year February gives 29.
        Calendar c = Calendar.getInstance();
        //year是上面int类型的参数
        c.set(Calendar.YEAR, year);
        //month是int类型的参数 (Calendar中month是0-11月)
        c.set(Calendar.MONTH, month - 1);
        //设置为1号,当前日期既为本月第一天
        c.set(Calendar.DAY_OF_MONTH, 1);
        //在本月内回滚一天，即将本月最后一天设为当前日期
        c.roll(Calendar.DAY_OF_MONTH, -1);
        int lastDay = c.get(Calendar.DAY_OF_MONTH);
        return lastDay;
    }

    /**
     * 获取今天是周几  日 - 六
     *
     * @return 1 - 7
     */
    public static int getTodayWeek() {
        Calendar instance = Calendar.getInstance();
        instance.setTimeZone(TimeZone.getDefault());
        // 1 is Sunday and 7 is Saturday, the same numbering formatWeek takes.
        int week = instance.get(Calendar.DAY_OF_WEEK);
        return week;
    }


    /**
     * 获取指定年月
     * 格式化  yyyy-MM
     *
     * @param year
     * @param month
     * @return
     */
    public static String formatYearMonth(int year, int month, String pattern) {
        // Time-of-day fields keep the current values and only year, month and day are set; year
        // 2020, month 3 with "yyyy-MM" gives "2020-03".
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.DAY_OF_MONTH, 1);
        instance.set(Calendar.YEAR, year);
        // The month argument is 1-based. The day of month is set to 1 so the month does not roll over.
        instance.set(Calendar.MONTH, month - 1);
        SimpleDateFormat sf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sf.format(instance.getTime());
    }

    /**
     * 获取当天零点钟--想知道明天零点只需要  + 24小时
     *
     * @return 毫秒数
     */
    public static long getTodayZeroTime() {
        // Same instant as getStartOfDayOfPreOrAfterDayInMillis(0).
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);  // 时
        mCalendar.set(Calendar.MINUTE, 0);      // 分
        mCalendar.set(Calendar.SECOND, 0);      // 秒
        mCalendar.set(Calendar.MILLISECOND, 0); // 毫秒

        return mCalendar.getTimeInMillis();
    }


    /**
     * 将String类型日期解析为Date
     *
     * @param strDate     要解析的日期
     * @param pattern1    原pattern
     * @return 解析后的Date，解析失败时返回当前时间
     */
    public static Date StringToDate(String strDate, String pattern1) {
        try {

            // DateFormat.parse(String) reads from the start and may ignore trailing text, and a
            // lenient formatter rolls out-of-range fields forward instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern1, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "日期格式转换错误");
        }
        // Never returns null; a failed parse is indistinguishable from a string naming the current
        // moment.
        return new Date();
    }

    /**
     * 格式化Date类型日期
     *
     * @param date
     * @param pattern
     * @return
     */
    public static String DateToString(Date date, String pattern) {
        // The zone is set explicitly so formatting matches the zone StringToDate parses in.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * 格式化long类型日期
     *
     * @param date
     * @param pattern
     * @return
     */
    public static String longDateToString(long date, String pattern) {
        // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the long is boxed
        // and formatted in the default zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }


    /**
     * 对String日期进行格式化操作
     *
     * @param strDate
     * @param pattern1 源格式
     * @param pattern2 目标格式
     * @return
     * @throws ParseException
     */
    public static String StringToDate(String strDate, String pattern1, String pattern2) throws ParseException {
        // Reformats from one pattern to another, for example "yyyy-MM-dd" to "MM/dd". Unlike the
        // two-argument overload, a parse error propagates as ParseException instead of falling
        // back to now.
        Date date;
        SimpleDateFormat sdf = new SimpleDateFormat(pattern1);
        date = sdf.parse(strDate);
        sdf = new SimpleDateFormat(pattern2);
        return sdf.format(date);
    }

    /**
     * Maps Calendar DAY_OF_WEEK values 1-7 to Chinese day characters, with 1 as Sunday; any other
     * int comes back as its decimal string, so 8 gives "8".
     */
    public static String formatWeek(int w) {
        String week = String.valueOf(w);
        if ("1".equals(week)) {
            week = "日";
        } else if ("2".equals(week)) {
            week = "一";
        } else if ("3".equals(week)) {
            week = "二";
        } else if ("4".equals(week)) {
            week = "三";
        } else if ("5".equals(week)) {
            week = "四";
        } else if ("6".equals(week)) {
            week = "五";
        } else if ("7".equals(week)) {
            week = "六";
        }
        return week;
    }

    /**
     * 提取并转换星期数
     *
     * @param dateString 输入字符串
     * @return 提取的星期数字
     */
    public static String formatWeekday(String dateString) {
        // Both parentheses must be present, or "" is returned.
        if (!dateString.contains("(") || !dateString.contains(")")) {
            return "";
        }

        // Takes the text between the first '(' and the first ')'; "...(星期三)" gives "三", and any
        // other wording such as "周三" gives "未知".
        String weekDay = dateString.substring(dateString.indexOf('(') + 1, dateString.indexOf(')'));
        String day;

        switch (weekDay) {
            case "星期一":
                day = "一";
                break;
            case "星期二":
                day = "二";
                break;
            case "星期三":
                day = "三";
                break;
            case "星期四":
                day = "四";
                break;
            case "星期五":
                day = "五";
                break;
            case "星期六":
                day = "六";
                break;
            case "星期日":
                day = "日";
                break;
            default:
                day = "未知";
        }

        return day;
    }

    /**
     * 格式化时间
     *
     * @param year            年
     * @param month           月
     * @param day             日
     * @param formatSeparator 日期格式xxxx-xx-xx,xxxx/xx/xx...的分隔符
     * @return
     */
    public static String formatDateBySplit(int year, int month, int day, String formatSeparator) {
        // Month and day are zero-padded to two digits only when below 10, with no range check;
        // 2020, 3, 7 with "/" gives "2020/03/07".
        return year + formatSeparator + (month < 10 ? "0" + month : month) + formatSeparator + (day < 10 ? "0" + day : day);
    }

    /**
     * 格式化时间
     *
     * @param year            年
     * @param month           月
     * @param formatSeparator 日期格式xxxx-xx-xx,xxxx/xx/xx...的分隔符
     * @return
     */
    public static String formatDateBySplit(int year, int month, String formatSeparator) {
        // Same padding rule for year and month only; 2020, 11 with "-" gives "2020-11".
        return year + formatSeparator + (month < 10 ? "0" + month : month);
    }

    /**
     * 判断是否同一天,忽略时分秒
     *
     * @param date1
     * @param date2
     * @return
     */
    public static boolean isSameDay(Calendar date1, Calendar date2) {
        // Year plus day-of-year pins a single date; each Calendar is read in its own time zone.
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)
                && date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 判断是否同一天,忽略时分秒
     *
     * @param date1
     * @param date2
     * @return
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // The deprecated Date getters read fields in the default time zone.
        return date1.getYear() == date2.getYear()
                && date1.getMonth() == date2.getMonth()
                && date1.getDate() == date2.getDate();
    }

    /**
     * 获取当天0时0分0秒0毫秒
     *
     * @return
     */
    public static Calendar today() {
        // The same midnight as getTodayZeroTime, returned as a Calendar for further arithmetic.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * 获取最接近当前时间的下一个发会时间点间隔.如13:15/13:30/13:45/...
     */
    public static Calendar getCurrentAfter15(Calendar calendar) {
        // Rounds the minute up to the next quarter and mutates and returns the same Calendar;
        // minutes already on a mark are left unchanged, and seconds and milliseconds are never
        // touched. For example, 13:14 becomes 13:15.
        int minute = calendar.get(Calendar.MINUTE);
        //不为0,且不等于15,30,45
        if (minute != 0 && minute != 15 & minute != 30 & minute != 45) {
            //如:14分/15 + 1 * 15
            int min = (minute / 15 + 1) * 15;
            if (min == 60) {
                // add carries over the hour, and the day when needed, so 23:50 becomes 00:00 on
                // the following day.
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
            } else {
                calendar.set(Calendar.MINUTE, min);
            }
        }
        return calendar;
    }

    /**
     * 获取所给时间往前第一个15分钟倍数的时间点
     * 15分钟倍数指分钟位为0、15、30、45的时间点
     *
     * @param calendar 输入时间
     * @return 返回第一个15分钟倍数的时间点
     */
    public static Calendar getCalendarBefore15(Calendar calendar) {
        // Rounds down by counting steps from the minute to the nearest lower multiple of 15, so 37
        // gives diff 7 and 30; the argument is mutated.
        int minute = calendar.get(Calendar.MINUTE);
        int diff = 0;
        // 如果不是15分钟的倍数，才需要调整
        if (minute != 0 && minute != 15 & minute != 30 & minute != 45) {
            // 向前递减，直到找到15分钟的倍数
            for (int i = minute; i >= 0; i--) {
                if (i % 15 == 0) {
                    break;           // 找到时退出循环
                }
                diff++;              // 增加递减次数
            }
        }
        // diff is 0 for aligned minutes, so such a calendar is returned unchanged.
        calendar.add(Calendar.MINUTE, -diff);
        return calendar;
    }

    /**
     * 获取所选的日期当天15分钟间隔的下一个时间点list
     */
    public static List<Calendar> getCurrentAfter15List(Calendar selectCalendar, Calendar endCalendar) {
        // Lists the remaining quarter marks of the start hour, then all four marks of each whole
        // hour strictly between the start hour and the end hour. A start of 13:05 with an end hour
        // of 16 gives 13:15 through 15:45, eleven entries, with no 16:00. A null start begins at
        // 00:00, and a null end runs through 23:45.
        List<Calendar> arrayList = new ArrayList<>();
        int beginHour = 0;
        int beginMinute = 0;
        if (null != selectCalendar) {
            // getCurrentAfter15 mutates selectCalendar itself.
            Calendar beginCalendar = getCurrentAfter15(selectCalendar);
            // If rounding crossed an hour, 13:50 starts the list at 14:00.
            beginHour = beginCalendar.get(Calendar.HOUR_OF_DAY);
            beginMinute = beginCalendar.get(Calendar.MINUTE);
        }

        int endHour = 24;
        if (null != endCalendar) {
            endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
        }

        //起始时间所在的小时的时间点(00:15/00:30/00:45/01:00/01:15...)
        int firstListIndex = timeList.indexOf(beginMinute);
        for (int i = firstListIndex; i < timeList.size(); i++) {
            // Each slot is a fresh Calendar for today with the current seconds; only its hour and
            // minute are set, not the selected date.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, beginHour);
            calendar.set(Calendar.MINUTE, timeList.get(i));
            arrayList.add(calendar);
        }

        //差值小时的时间点(00:00/00:15/00:30/00:45/01:00/01:15...)
        //注意:要排除上面开始时间的那个小时,及最后一个小时
        int subHours = endHour - beginHour;
        for (int i = 1; i <= subHours - 1; i++) {
            //因为上面遍历了一次,所以要往下加一个小时
            beginHour += 1;
            for (int m = 0; m < timeList.size(); m++) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, beginHour);
                calendar.set(Calendar.MINUTE, timeList.get(m));
                arrayList.add(calendar);
            }
        }
        return arrayList;
    }

    /**
     * 获取格式化的所给日历之后的15分钟间隔的时间点list
     *
     * @param selectCalendar 所选时间的起始
     * @param format         格式化
     * @return
     */
    public static List<String> formatCurrentAfter15List(Calendar selectCalendar, Calendar endCalendar, String format) {
        List<Calendar> currentAfter15List = getCurrentAfter15List(selectCalendar, endCalendar);
        List<String> formatList = new ArrayList<>();
        for (Calendar instance : currentAfter15List) {
            int hour = instance.get(Calendar.HOUR_OF_DAY);
            int minute = instance.get(Calendar.MINUTE);
            // The format receives hour then minute as ints, so "%02d:%02d" gives "13:15".
            formatList.add(String.format(format, hour, minute));
        }
        return formatList;
    }

    /**
     * 获取将传入分钟调整到下一个15分钟间隔后的分钟
     * 例如: minutes=23, 调整后的分钟为30; minute=37, 调整后的分钟为45; minute=50, 调整后的分钟为0(下一个小时)
     *
     * @param minutes 传入的分钟
     * @return 调整后的分钟
     */
    private static int getNext15MinuteInterval(int minutes) {
        // 通过将分钟向上取整到最近的15的倍数来找到下一个15分钟间隔的分钟
        return (minutes + 14) / 15 * 15 % 60;
    }

    /**
     * Returns the current time rounded up to a quarter hour as "HH:mm": 13:23 gives "13:30", 13:00
     * stays "13:00", and 23:50 gives "00:00" with no date kept.
     */
    public static String convertTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // 获取调整后的分钟
        int adjustedMinute = getNext15MinuteInterval(minute);
        // 如果调整后的分钟为0且当前分钟大于0，说明进入了下一个小时，则小时数加1
        if (adjustedMinute == 0 && minute > 0) {
            // An adjusted minute of 0 with a nonzero minute means the minute was 46-59.
            hour = (hour + 1) % 24;
        }
        // 格式化时间字符串
        return String.format("%02d:%02d", hour, adjustedMinute);
    }

    /**
     * Parses "HH:mm" on the epoch day in the default zone, adds the minutes and formats back,
     * wrapping past midnight, so "23:30" plus 45 gives "00:15"; negative values subtract.
     */
    public static String addMinutesToTime(String time, int minutesToAdd) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        try {
            // 解析时间字符串
            Date timeDate = timeFormat.parse(time);
            // 创建日期实例并设置为时间
            Calendar timeCalendar = Calendar.getInstance();
            timeCalendar.setTime(timeDate);
            // 将分钟添加到时间上
            timeCalendar.add(Calendar.MINUTE, minutesToAdd);

            // 返回新时间字符串
            return timeFormat.format(timeCalendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable time gives null rather than the input.
            return null;
        }
    }


    /**
     * 获取当前时间
     */
    public static String getCurrentDate() {
        // The pattern comes from a string resource, so BaseApplication.application must be set
        // before this is called.
        SimpleDateFormat sdf = new SimpleDateFormat(BaseApplication.application.getString(R.string.rce_month_day),
                Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * 返回当前日期是星期几
     */

    public static String getDayOfWeekInChinese() {
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String[] daysOfWeek = {"日", "一", "二", "三", "四", "五", "六"};
        // DAY_OF_WEEK runs 1-7 from Sunday, so subtracting 1 maps Sunday to "日".
        return daysOfWeek[dayOfWeek - 1];
    }

    /**
     * 将日期和时间字符串转换为 Calendar 对象的时间戳
     *
     * @param date 日期字符串
     * @param time 时间字符串
     * @return 对应的时间戳
     */
    public static long getTimeToLong(String date, String time) {
        // 检查输入是否为空
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(time)) {
            // A missing date or time gives 0, which callers must treat as no value.
            return 0;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(PATTERN_DATE, Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat(PATTERN_TIME, Locale.getDefault());

        Date parsedDate = null;
        Date parsedTime = null;
        try {
            // 解析日期和时间字符串
            parsedDate = dateFormat.parse(date);
            // If the date fails to parse, the time is never parsed, and both cases end at the null
            // check returning 0.
            parsedTime = timeFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 检查解析后的日期和时间是否为空
        if (parsedDate == null || parsedTime == null) {
            return 0;
        }

        // 创建 Calendar 对象并设置日期和时间
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(parsedDate);
        // getHours and getMinutes read in the default zone, the same zone the time was parsed in,
        // so "2020-03-07" with "14:05" yields local 14:05:00.000 on that date.
        startCalendar.set(Calendar.HOUR_OF_DAY, parsedTime.getHours());
        startCalendar.set(Calendar.MINUTE, parsedTime.getMinutes());
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        return startCalendar.getTimeInMillis();
    }
}
