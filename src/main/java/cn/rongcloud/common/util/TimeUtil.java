/*
 * Formats epoch milliseconds into display strings, parses date and time text back into
 * milliseconds, and builds the choices and labels a meeting scheduler shows: the next whole hour,
 * the coming 30 days, hours, minutes and durations. Most formatting goes through one shared
 * SimpleDateFormat and one shared Date. Each caller locks on the formatter, applies its own
 * pattern and then sets the Date, because the pattern left by the previous caller can't be relied
 * on. Localized words come from string resources, through the Context given to init or through
 * MultiDexApp, so init must run before any method that touches the shared Date or that Context.
 * getLatelyTime stores the chosen start in CacheManager, and getEndTime later adds a
 * getSustainTime duration to that stored start and caches the end.
 */
package cn.rongcloud.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.R;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.manager.CacheManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
    private static final String[] CHINESE_WEEK_DAYS = {
            "周日", "周一", "周二", "周三", "周四", "周五", "周六"
    };
    /**
     * One day in milliseconds, 86,400,000. getDateString uses it to count UTC day numbers, and
     * isInTimeDuration uses it to count whole days.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /**
     * Lengths of the lists built by getStartList (days), getHourList (hours) and getMinuteList
     * (minutes).
     */
    private static final int SAVEDAYNUMBER = 30;
    private static final int SAVEHOURNUMBER = 24;
    private static final int SAVEMIMUTENUMBER = 60;
    private static final String TAG = "TimeUtil";

    /**
     * Must run before formatTime, the other methods that call date.setTime, and any method that
     * reads context. A later call replaces the context but keeps the Date already created.
     */
    public static void init(Context appContext) {
        context = appContext;
        if (date == null)
            date = new Date();
    }

    /**
     * Integer division truncates, so 90,000,000 ms gives 90,000 s and then 1 day. The unit word is
     * appended with no space and comes from the MultiDexApp context, not the one given to init.
     */
    public static String formatDays(long millis) {
        long days = millis / 1000 / 86400;
        return days + MultiDexApp.getContext().getResources().getString(R.string.days);
    }

    /**
     * Same truncation: 5,400,000 ms is 5,400 s, which yields 1 hour.
     */
    public static String formatHours(long millis) {
        long hours = millis / 1000 / 3600;
        return hours + MultiDexApp.getContext().getResources().getString(R.string.hours);
    }

    public static String formatMinutes(long millis) {
        long minutes = millis / 1000 / 60;
        return minutes + MultiDexApp.getContext().getResources().getString(R.string.minutes);
    }

    /**
     * Fractions of a second are dropped, so 1,999 ms gives 1.
     */
    public static String formatSeconds(long millis) {
        return millis / 1000 + MultiDexApp.getContext().getResources().getString(R.string.seconds);
    }


    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATE_FORMAT_DOT = "yyyy.MM.dd";

    /**
     * Returns a new Calendar set to local midnight of the current day in the default time zone.
     */
    public static Calendar today() {
        Calendar t = Calendar.getInstance();
        t.set(Calendar.HOUR_OF_DAY, 0);
        t.set(Calendar.MINUTE, 0);
        t.set(Calendar.SECOND, 0);
        t.set(Calendar.MILLISECOND, 0);
        return t;
    }

    /**
     * 比较两个日期
     *
     * @param beginTime
     * @param endTime
     * @return
     */
    public static int compareDate(String beginTime, String endTime) {
        // The lock keeps another thread from changing the pattern between applyPattern and parse.
        // Only the leading yyyy-MM-dd part of each string is read, so any time of day after it is
        // ignored and the comparison is by calendar day.
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern(DATE_FORMAT);
            // cha stays 0 when either string fails to parse, so unparseable input is reported the
            // same way as equal dates.
            int cha = 0;
            try {
                Date begin = simpleDateFormat.parse(beginTime);
                Date end = simpleDateFormat.parse(endTime);

                // Only the sign matters: negative means beginTime is the earlier day, positive the
                // later one.
                cha = begin.compareTo(end);
                if (cha < 0) {
                    Log.d(TAG, "compareDate: " + beginTime + " is before " + endTime);
                } else if (cha > 0) {
                    Log.d(TAG, "compareDate:" + beginTime + " is after " + endTime);
                } else {
                    Log.d(TAG, "compareDate:" + beginTime + " is the same as " + endTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return cha;
        }
    }

    /**
     * Shifts the current date by days, negative for the past, and returns it as yyyy-MM-dd.
     * Calendar carries over months and years, so adding 1 on a month's last day gives the first of
     * the next. A local formatter is used, so no lock is needed.
     */
    public static String todayBeforeOrAfter(int days) {
      Calendar calendar =  Calendar.getInstance();
      calendar.add(Calendar.DATE,days);
      Date date = calendar.getTime();
        SimpleDateFormat simpleFormate = new SimpleDateFormat(DATE_FORMAT);
        return simpleFormate.format(date);
    }

    public static String curTimeOfData(long time,String format){
        // A null or empty format falls back to yyyy-MM-dd.
        if (TextUtils.isEmpty(format)){
            format = DATE_FORMAT;
        }
        Calendar calendar =  Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Date date = calendar.getTime();
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern(format);
            return simpleDateFormat.format(date);
        }
    }
    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {

        // Each field is read in its own calendar's zone, and both year and day of year must match.
        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean sameDay = calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
        return sameYear && sameDay;
    }

    /**
     * Returns false when either date is null. Otherwise both dates go into default-zone calendars
     * and are compared by year and day of year.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date2);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date1);
        return isSameDay(calendar1, calendar2);
    }


    /**
     * Shared formatter whose pattern changes on every use. All code that touches it synchronizes
     * on it and sets the pattern first.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

    /**
     * Shared, mutable Date reused by the locked formatting methods. It stays null until init runs.
     */
    private static Date date;
    private static Context context;

    /**
     * Builds a new formatter on each call, so it takes no lock. The output includes milliseconds
     * in the default zone.
     */
    public static String formatMillisecondsTime(long time) {
        String formatstr = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat formatter = new SimpleDateFormat(formatstr);
        Date currentTime = new Date(time);
        return formatter.format(currentTime).toString();
    }

    /**
     * Writes the shared Date inside the lock, so init must already have created it.
     */
    public static String formatTime(long time) {
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
            date.setTime(time);
            return simpleDateFormat.format(date);
        }
    }

    public static String formatHourTime(long time) {
        String formatstr = "yyyy-MM-dd HH";
        SimpleDateFormat formatter = new SimpleDateFormat(formatstr);
        Date currentTime = new Date(time);
        return formatter.format(currentTime).toString();
    }

    public static String formatCurDate() {
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern("yyyy-MM-dd");
            return simpleDateFormat.format(new Date());
        }
    }
    public static String formatTimeMonth(long time) {
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern("MM");
            date.setTime(time);
            return simpleDateFormat.format(date);
        }
    }

    /**
     * The formatted text is parsed as an int, so the pattern must produce digits only. HH at 9
     * o'clock gives "09" and then 9, dropping the leading zero. A pattern that yields non-digits
     * throws NumberFormatException.
     */
    public static int formatTimeSimple(long time, String format) {
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern(format);
            date.setTime(time);
            return Integer.parseInt(simpleDateFormat.format(date));
        }
    }
    public static String formatTimeSimpleToString(long time, String format) {
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern(format);
            date.setTime(time);
            return simpleDateFormat.format(date);
        }
    }

    /**
     * 按照语言环境格式化日期
     * @param timeInMills
     * @param datePattern
     * @return
     */
    public static String formatTimeSimpleToStringByDefaultLocal(long timeInMills, String datePattern){
        // Uses the default locale for month and weekday names. It builds its own Date and
        // formatter, so it needs no lock and leaves the shared Date alone.
        SimpleDateFormat outputSdf = new SimpleDateFormat(datePattern, Locale.getDefault());
        Date date = new Date();
        date.setTime(timeInMills);
        // Format the date and time
        return outputSdf.format(date);
    }



    public static String formatTimeDay(long time) {
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern("dd");
            date.setTime(time);
            return simpleDateFormat.format(date);
        }
    }

    public static String formatTimeHM(long time) {
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern("HH:mm");
            date.setTime(time);
            return simpleDateFormat.format(date);
        }
    }

    public static String forMatTimeToMDW(long time) {
        synchronized (simpleDateFormat) {
            // The pattern is month, month word, day, day word, with the words read from resources
            // through context, so init must have run.
            simpleDateFormat.applyPattern("MM" + getResource(R.string.month) + "dd" + getResource(R.string.day));
            date.setTime(time);
            return simpleDateFormat.format(date);
        }
    }

    /**
     * 按照本地化样式格式化日期
     *
     * @param timeInMills
     * @param datePattern 本地化的日期样式
     * @return
     */
    public static String forMatTimeToMDWByDefaultLocal(long timeInMills, String datePattern) {
        // applyLocalizedPattern reads datePattern using the default locale's localized pattern
        // letters rather than the standard ASCII ones.
        SimpleDateFormat outputSdf = new SimpleDateFormat("", Locale.getDefault());
        outputSdf.applyLocalizedPattern(datePattern);

        Date date = new Date();
        date.setTime(timeInMills);
        return outputSdf.format(date);
    }

    /**
     * Reads a string through the Context stored by init.
     */
    private static String getResource(int id){
       return context.getResources().getString(id);
    }

    /**
     * Same as forMatTimeToMDW with a leading year and year word. getWeek compares two of these
     * strings to detect today.
     */
    public static String forMatTimeToYMDW(long time) {
        synchronized (simpleDateFormat) {
            simpleDateFormat.applyPattern("yyyy" + getResource(R.string.year) + "MM" + getResource(R.string.month) + "dd" + getResource(R.string.day));
            date.setTime(time);
            return simpleDateFormat.format(date);
        }
    }

    /**
     * Parses text in the year-month-day-hour-minute form built from the resource words. On a parse
     * failure the "00000" default remains, so the result is 0.
     */
    public static long getTimeMillisToShow(String selStartTime) {
        synchronized (simpleDateFormat) {
            String selStartTimeLong = "00000";
            simpleDateFormat.applyPattern("yyyy" + getResource(R.string.year)  + "MM" + getResource(R.string.month)  + "dd" + getResource(R.string.day) + "HH" + getResource(R.string.hour) + "mm" + getResource(R.string.minute));
            try {
                Date d = simpleDateFormat.parse(selStartTime);
                selStartTimeLong = d.getTime() + "";
                selStartTimeLong = selStartTimeLong.substring(0, selStartTimeLong.length());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return Long.parseLong(selStartTimeLong);
        }
    }

    /**
     * Parses with any caller pattern in the default zone. On ParseException the default string
     * remains and 0 is returned, with nothing logged.
     */
    public static long getTimeStringToMillis(String selStartTime, String dateFormat) {
        synchronized (simpleDateFormat) {
            String selStartTimeLong = "00000";
            simpleDateFormat.applyPattern(dateFormat);
            try {
                Date d = simpleDateFormat.parse(selStartTime);
                selStartTimeLong = d.getTime() + "";
            } catch (ParseException e) {
            }
            return Long.parseLong(selStartTimeLong);
        }
    }

    /**
     * Picks the next whole hour. Adding one hour and then zeroing minutes, seconds and
     * milliseconds turns 14:20 into 15:00, and an exact 14:00 also becomes 15:00.
     */
    public static LatelyTime getLatelyTime() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long timeMillis = c.getTimeInMillis();
        // Stored so that getEndTime can later add the chosen duration to this start.
        CacheManager.getInstance().cacheMeetingStartTime(timeMillis);
        // Month number followed by the month word. transferTimeToEn strips that suffix again to
        // recover the number.
        String month = formatTimeMonth(timeMillis) + getResource(R.string.month);
        // Fields in order: the yyyy/MM/dd-HH:mm text, the month-day label, the month text, hour
        // and minute as unpadded numbers with their words (9 rather than 09), and the month name.
        return new LatelyTime(
                formatTimeSimpleToString(timeMillis, "yyyy/MM/dd-HH:mm"),
                forMatTimeToMDW(timeMillis),
                month,
                formatTimeSimple(timeMillis, "HH") + getResource(R.string.hour) ,
                formatTimeSimple(timeMillis, "mm") + getResource(R.string.minute),
                transferTimeToEn(month));
    }

    /**
     * Only the last character is dropped, so the month word must be one character long or parseInt
     * throws NumberFormatException. Numbers outside 1 to 12 return an empty string.
     */
    public static String transferTimeToEn(String month) {
        switch (Integer.parseInt(month.substring(0,month.length() - 1))){
            case 1:
                return getResource(R.string.january);
            case 2:
                return getResource(R.string.february);
            case 3:
                return getResource(R.string.march);
            case 4:
                return getResource(R.string.april);
            case 5:
                return getResource(R.string.may);
            case 6:
                return getResource(R.string.june);
            case 7:
                return getResource(R.string.july);
            case 8:
                return getResource(R.string.august);
            case 9:
                return getResource(R.string.september);
            case 10:
                return getResource(R.string.october);
            case 11:
                return getResource(R.string.november);
            case 12:
                return getResource(R.string.december);
            default:
                return "";
        }
    }

    /**
     * Builds five index-aligned lists for the next SAVEDAYNUMBER days, so entry i in every list
     * describes the same day.
     */
    public static StartDateBean getStartList() {
       List<String> weekTimes = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        List<String> years = new ArrayList<>();
        List<String> dayTimes = new ArrayList<>();
        List<String> enTimes = new ArrayList<>();
        strings.clear();
        years.clear();
        long mss = System.currentTimeMillis();

        Calendar calc = Calendar.getInstance();
        calc.setTime(new Date(mss));
        // Starting one day back lets the loop add a day before each read, so the first entry is
        // today and the last is today plus 29.
        calc.add(Calendar.DAY_OF_MONTH, -1);
        for (int i = 0; i < SAVEDAYNUMBER; i++) {
            calc.add(Calendar.DAY_OF_MONTH, 1);
            String str = forMatTimeToMDW(calc.getTimeInMillis());
            years.add(forMatTimeToYMDW(calc.getTimeInMillis()));
            strings.add(str);
            String month = formatTimeMonth(calc.getTimeInMillis()) + getResource(R.string.month);
           enTimes.add(transferTimeToEn(month));
            dayTimes.add( formatTimeDay(calc.getTimeInMillis()) );
            // For the first entry, getWeek returns the today word instead of a weekday.
            weekTimes.add(getWeek(calc.getTimeInMillis()));
        }

        return new StartDateBean(strings,years, enTimes, dayTimes,weekTimes);
    }

    /**
     * Duration choices in hours, from "0.5" to "3" in half-hour steps. The strings match the case
     * labels in getEndTime exactly.
     */
    public static List<String> getSustainTime() {
        List<String> sustanTimeList = new ArrayList<String>();
        sustanTimeList.add(0 + "." + 5);
        sustanTimeList.add(1 + "");
        sustanTimeList.add(1 + "." + 5);
        sustanTimeList.add(2 + "");
        sustanTimeList.add(2 + "." + 5);
        sustanTimeList.add(3 + "");
        return sustanTimeList;
    }

    /**
     * Reads the meeting start cached in CacheManager, the value getLatelyTime stores, then adds
     * the minutes for saveTime and caches and returns the end. An unmatched string adds nothing,
     * so the end equals the start; "1.0", for example, does not match "1".
     */
    public static long getEndTime(String saveTime) {
        Calendar calc = Calendar.getInstance();
        calc.setTime(new Date(CacheManager.getInstance().getMeetingStartTime()));
        switch (saveTime) {
            case "0.5":
                calc.add(Calendar.MINUTE, 30);
                break;
            case "1":
                calc.add(Calendar.MINUTE, 60);
                break;
            case "1.5":
                calc.add(Calendar.MINUTE, 90);
                break;
            case "2":
                calc.add(Calendar.MINUTE, 120);
                break;
            case "2.5":
                calc.add(Calendar.MINUTE, 150);
                break;
            case "3":
                calc.add(Calendar.MINUTE, 180);
                break;
            default:
                break;
        }
        long timeMillis = calc.getTimeInMillis();
        CacheManager.getInstance().cacheMeetingEndTime(timeMillis);
            return timeMillis;

    }

    /**
     * Returns 24 labels, hours 0 to 23 in order, each unpadded and followed by the hour word.
     */
    public static List<String> getHourList() {
        List<String> list = new ArrayList<>();
        long mss = System.currentTimeMillis();
        Calendar calc = Calendar.getInstance();
        date.setTime(mss);
        calc.setTime(date);
        // In Calendar's default lenient mode, HOUR_OF_DAY -1 becomes 23:00 of the previous day.
        // The first add in the loop therefore lands on 00 and the last on 23.
        calc.set(Calendar.HOUR_OF_DAY, -1);
        //设置24小时 点到24小时

        for (int i = 0; i < SAVEHOURNUMBER; i++) {
            calc.add(Calendar.HOUR_OF_DAY, 1);
            long times = calc.getTimeInMillis();
            list.add(formatTimeSimple(times, "HH") + getResource(R.string.hour));
        }

        return list;
    }


    public static List<String> getMinuteList() {
        List<String> list = new ArrayList<>();

        Calendar calc = Calendar.getInstance();
        date.setTime(System.currentTimeMillis());
        calc.setTime(date);
        // MINUTE -1 rolls back to minute 59 of the previous hour. The first add gives minute 0,
        // and the list runs from 0 to 59, each followed by the minute word.
        calc.set(Calendar.MINUTE, -1);
        //设置60分钟

        for (int i = 0; i < SAVEMIMUTENUMBER; i++) {
            calc.add(Calendar.MINUTE, 1);
            long times = calc.getTimeInMillis();
            list.add(formatTimeSimple(times, "mm") + getResource(R.string.minute));

        }
        return list;
    }

    /**
     * Holds the five parallel lists from getStartList: month-day labels, full year-month-day
     * labels, month names, two-digit day numbers, and weekday or today labels.
     */
    public static class StartDateBean{
        private List<String> strings ;
        private List<String> years;
        private List<String> enTimes;

        public List<String> getDayTimes() {
            return dayTimes;
        }

        private List<String> dayTimes;

        public List<String> getWeekTimes() {
            return weekTimes;
        }

        private List<String> weekTimes;

        public StartDateBean(List<String> strings, List<String> years, List<String> enTimes,List<String> dayTimes,List<String> weekTimes) {
            this.strings = strings;
            this.years = years;
            this.enTimes = enTimes;
            this.dayTimes = dayTimes;
            this.weekTimes = weekTimes;
        }

        public List<String> getEnTimes() {
            return enTimes;
        }

        public List<String> getStrings() {
            return strings;
        }

        public List<String> getYears() {
            return years;
        }
    }

    /**
     * Holds the next-whole-hour display values built by getLatelyTime.
     */
    public static class LatelyTime {
        private String time;

        public String getMonth() {
            return month;
        }

        private String month;
        private String year;

        public String getHour() {
            return hour;
        }

        private String hour;

        public String getMinute() {
            return minute;
        }

        private String minute;

        public String getEnTime() {
            return enTime;
        }

        private String enTime;

        /**
         * Leaves enTime null, so getEnTime then returns null.
         */
        public LatelyTime(String time, String year, String month, String hour, String minute) {
            this.time = time;
            this.month = month;
            this.year = year;
            this.hour = hour;
            this.minute = minute;
        }

        public LatelyTime(String time, String year, String month, String hour, String minute,String enTime) {
            this.time = time;
            this.month = month;
            this.year = year;
            this.hour = hour;
            this.minute = minute;
            this.enTime = enTime;
        }


        public String getTime() {
            return time;
        }

        public String getYear() {
            return year;
        }
    }

    /**
     * Returns an empty string for 0. Day numbers are whole UTC days since the epoch, so "today"
     * and "yesterday" switch at UTC midnight, while the printed times use the default zone.
     */
    public static String  getDateString(long timestamp){
        if (timestamp == 0){
            return  "";
        }
        int savedDate = (int) (timestamp / DAY_MS);
        int todayDate = (int) (System.currentTimeMillis() / DAY_MS);
        //同一天
        if (savedDate == todayDate) {
            //显示时间 小时：分钟  格式为   8:30
            return TimeUtil.formatTimeSimpleToString(timestamp,"HH:mm");
        }
        String timeStr= "";
        // Adding one to the saved day and comparing again tests whether it was exactly the
        // previous day. Any other day, past or future, falls through to yyyy/MM/dd.
        savedDate += 1;
        //昨天
        if (savedDate == todayDate) {
           timeStr = context.getResources().getString(R.string.comm_yesterday_format);
            // String.format places the HH:mm text into the resource's format string.
            return  String.format(timeStr, TimeUtil.formatTimeSimpleToString(timestamp,"HH:mm"));
        }
        return TimeUtil.formatTimeSimpleToString(timestamp,"yyyy/MM/dd");
    }

    /**
     * Returns the today word when the year-month-day labels of calculateTime and now are equal.
     * Otherwise it returns the weekday word in the default zone.
     */
    public static String getWeek(long calculateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(calculateTime));
       int week = c.get(Calendar.DAY_OF_WEEK);
        Calendar calc = Calendar.getInstance();
        calc.setTime(new Date(System.currentTimeMillis()));
        if (forMatTimeToYMDW(calculateTime).equals(forMatTimeToYMDW(System.currentTimeMillis()))){
            return context.getString(R.string.today);
        }

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Calendar values never reach the
        // default branch.
        switch (week)
        {
            case 1:
                return context.getString(R.string.sunday);
            case 2:
                return  context.getString(R.string.monday);
            case 3:
                return  context.getString(R.string.tuesday);
            case 4:
                return  context.getString(R.string.wednesday);
            case 5:
                return  context.getString(R.string.thursday);
            case 6:
                return  context.getString(R.string.friday);
            case 7:
                return  context.getString(R.string.saturday);
            default:
                return  "0";
        }
    }

    /**
     * Like getWeek, but "today" is decided by formatting both instants with timePattern. With a
     * pattern that has no year, such as month and day only, the same date in another year also
     * counts as today.
     */
    public static String getWeekByTimePattern(long calculateTime, String timePattern) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(calculateTime));
       int week = c.get(Calendar.DAY_OF_WEEK);
        Calendar calc = Calendar.getInstance();
        calc.setTime(new Date(System.currentTimeMillis()));
        if (forMatTimeToMDWByDefaultLocal(calculateTime,timePattern).equals(forMatTimeToMDWByDefaultLocal(System.currentTimeMillis(),timePattern))){
            return context.getString(R.string.today);
        }

        switch (week)
        {
            case 1:
                return context.getString(R.string.sunday);
            case 2:
                return  context.getString(R.string.monday);
            case 3:
                return  context.getString(R.string.tuesday);
            case 4:
                return  context.getString(R.string.wednesday);
            case 5:
                return  context.getString(R.string.thursday);
            case 6:
                return  context.getString(R.string.friday);
            case 7:
                return  context.getString(R.string.saturday);
            default:
                return  "0";
        }
    }

    /**
     * 获取当前分钟之后第一个 step 的整数倍分钟
     * @param minute
     * @return
     */
    public static int getCurrentAfterXMinute(int minute, int step) {
        // For a positive step the result is always strictly above minute: minute 17 with step 15
        // gives (1+1)*15 = 30, and minute 30 gives 45. The result can reach 60 or more (minute 50
        // gives 60), and a step of 0 throws ArithmeticException.
        return ((minute / step) + 1) * step;
    }

    public static long getOneDayMills() {
        return DAY_MS;
    }

    /**
     * Chooses how isInTimeDuration reads duration: as whole days or as milliseconds.
     */
    public enum TimeUnit {
        DAY,
        MS,
    }

    /**
     * A target of 0 always counts as within range.
     */
    public static boolean isInTimeDuration(long current, long target, long duration, TimeUnit unit) {
        if (target == 0) {
            return true;
        }
        if (unit == TimeUnit.MS) {
            if (Math.abs(target - current) <= duration) {
                return true;
            }
        } else if (unit == TimeUnit.DAY) {
            // The difference is truncated to whole days. 47 hours apart gives 1, which passes a
            // duration of 1; 49 hours gives 2 and fails.
            long days = Math.abs(target - current) / getOneDayMills();
            if (days <= duration) {
                return true;
            }
            return false;
        }
        // Reached for an MS difference above duration, or for a null unit.
        return false;
    }

    /**
     * 是否早于 2024-03-14
     * @param current
     * @return
     */
    public static boolean isBeforeTimeDuration(long current) {
        // Parsed with the shared formatter in the default zone, so the cut-off is local midnight
        // of the fixed date in the code.
        long rtcTime = getTimeStringToMillis("20240314","yyyyMMdd");
        return current < rtcTime ;
    }

    /**
     * 日期，时间字符串转为时间戳 (对个国家或地区的日期，时间格式兼容处理)
     * @param dateStr 日期（yyyy-MM-dd）
     * @param timeStr 时间（HH:mm）
     * @return
     */
    public static long convertToTimestamp(String dateStr, String timeStr) {
        if (TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(timeStr)) {
            return 0L;
        }
        // Patterns are tried in this order and the first strict match wins. Because parse need not
        // consume the whole text, a dash-separated date with HH:mm:ss already matches the first
        // pattern, and the seconds are dropped.
        List<String> patternList = new ArrayList<>();
        patternList.add("yyyy-MM-dd HH:mm");
        patternList.add("yyyy/MM/dd HH:mm");
        patternList.add("yyyyMMdd HH:mm");
        patternList.add("yyyyMMdd HH:mm:ss");
        patternList.add("yyyy-MM-dd HH:mm:ss");
        patternList.add("yyyy/MM/dd HH:mm:ss");

        String dateTimeStr = dateStr + " " + timeStr;

        String pattern = "";
        for (String patternStr : patternList) {
            if (isMatch(dateTimeStr, patternStr)) {
                pattern = patternStr;
                break;
            }
        }
        if (TextUtils.isEmpty(pattern)) {
            return 0;
        }

        try {
            SimpleDateFormat outputSdf = new SimpleDateFormat(pattern, Locale.getDefault());
            // The text is read as Shanghai time whatever the device zone, so the same string gives
            // the same instant on every device.
            outputSdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            Date date = outputSdf.parse(dateTimeStr);
            if (date == null) {
                return 0L;
            }
            Log.d(TAG, "convertToTimestamp: " + date.getTime() + " 地区：" + Locale.getDefault().toString() + " dateTimeStr：" + dateTimeStr);
            return date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0L;
    }

    /**
     * 时间戳转为字符串日期（会议通知日期格式转换）
     *
     * @param timeInMills 时间戳
     * @return 按 pattern 格式化的日期，失败时为空字符串
     */
    public static String convertToDate(long timeInMills, String pattern) {
        // Zero or negative times and an empty pattern give an empty string. An invalid pattern
        // makes the constructor throw IllegalArgumentException, which is caught and also yields an
        // empty string.
        if (timeInMills <= 0 || TextUtils.isEmpty(pattern)) {
            return "";
        }
        try {
            SimpleDateFormat inputSdf = new SimpleDateFormat(pattern, Locale.getDefault());
            inputSdf.setTimeZone(TimeZone.getDefault());
            return inputSdf.format(new Date(timeInMills));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据语言环境动态解析时间获取日期和时间字符串
     * 先找到最后一个空格的位置，分割日期和时间更可靠，尤其是时间不固定的情况
     * @param dateTime
     * @return
     */
    public static String[] getTimeSplit(String dateTime) {
        // Empty input returns a two-element array whose entries are both null.
        if (TextUtils.isEmpty(dateTime)) {
            return new String[2];
        }
        // Everything before the last space becomes the date and everything after it the time, so
        // the date part may itself contain spaces.
        int lastSpaceIndex = dateTime.lastIndexOf(' ');
        if (lastSpaceIndex != -1) {
            return new String[]{
                dateTime.substring(0, lastSpaceIndex), dateTime.substring(lastSpaceIndex + 1)
            };
        } else {
            return smartGuessDateTime(dateTime); // 没有发现空格的处理逻辑
        }
    }

    /**
     * 根据不同语言环境的时间格式动态解析日期和时间
     * @param dateTime 时间
     * @return 日期和时间
     */
    private static String[] smartGuessDateTime(String dateTime) {
        // Text that contains one or two digits, a colon and two more digits anywhere is treated as
        // a time alone; anything else is treated as a date alone. An empty string fills the
        // missing side.
        if (dateTime.contains(":") && (dateTime.matches(".*\\d{1,2}:\\d{2}.*") || dateTime.matches(".*\\d{1,2}:\\d{2}:\\d{2}.*"))) {
            return new String[]{"", dateTime};
        }
        return new String[]{dateTime, ""};
    }

    /**
     * 判断的字符串时间是否满足传入的DateFormat
     * @param dateString 时间字符串
     * @param format 时间格式 yyyyMMdd HH:mm
     * @return true：匹配到了合法格式，false：不匹配或与指定格式不相符
     */
    private static boolean isMatch(String dateString, String format) {
        // Non-lenient parsing rejects out-of-range fields such as month 13, but parse still
        // accepts text that continues after the pattern ends.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            sdf.setLenient(false); // 严格解析
            sdf.parse(dateString);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static String convertToBritishFormat(String inputDate) {
        if (inputDate == null || inputDate.isEmpty()) {
            return null;
        }

        List<String> formatList = new ArrayList<>();
        formatList.add("yyyy-MM-dd");
        formatList.add("yyyy/MM/dd");
        formatList.add("yyyyMMdd");

        // Patterns are tried in order, and the matching input is parsed a second time with that
        // pattern to get the Date.
        for (String pattern : formatList) {
            if (isMatch(inputDate, pattern)) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                    sdf.setLenient(false); // 严格解析
                    Date date = sdf.parse(inputDate);

                    // 转换为 MMM dd, yyyy 格式
                    SimpleDateFormat britishFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                    if (date == null) {
                        return null;
                    }
                    // MMM gives the abbreviated month name of the default locale, so the month
                    // word follows the device language.
                    return britishFormat.format(date);
                } catch (ParseException e) {
                    // 继续尝试下一个格式
                }
            }
        }

        // 无法匹配任何格式时返回null
        return null;
    }

    /**
     * 判断给定时间点是否在指定的时间范围内
     *
     * @param timeInMillis 当前系统时间戳
     * @param startHour 开始小时（例如23）
     * @param startMinute 开始分钟（例如30）
     * @param endHour 结束小时（例如8）
     * @param endMinute 结束分钟（例如30）
     * @return
     */
    public static boolean isCurrentInTimeScope(long timeInMillis, int startHour, int startMinute, int endHour, int endMinute) {

        // All three calendars start from timeInMillis on the same day. Only the hour and minute
        // are replaced in the start and end calendars.
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(timeInMillis);

        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(timeInMillis);
        startTime.set(Calendar.HOUR_OF_DAY, startHour);
        startTime.set(Calendar.MINUTE, startMinute);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(timeInMillis);
        endTime.set(Calendar.HOUR_OF_DAY, endHour);
        endTime.set(Calendar.MINUTE, endMinute);

        // When the start is earlier than the end, the window lies within one day and includes both
        // ends: 09:00 to 18:00 contains 12:00 and 18:00.
        if (startTime.before(endTime)) {
            return !current.before(startTime) && !current.after(endTime);
        } else {
            // When the end is not after the start the window crosses midnight and starts on the
            // previous day or ends on the next; for 23:30 to 8:30, 02:00 counts as inside. Seconds and milliseconds
            // are kept from timeInMillis.
            if (current.before(startTime)) {
                startTime.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                endTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            boolean isG = !current.before(startTime) && !current.after(endTime);
            // This calendar is the real current time plus one day, not timeInMillis. Any
            // timeInMillis at or after it counts as inside, whatever the window.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            if (!current.before(calendar)) {
                isG = true;
            }
            return isG;
        }
    }

    /**
     * 在会议列表页面，显示会议开始日期
     * @param context
     * @param timeInMillis 会议开始时间戳
     * @return
     */
    public static String formatMeetingUpcomingDateLabel(Context context, long timeInMillis) {
        // A null context returns an empty string.
        if (context == null) {
            return "";
        }
        Calendar itemCal = Calendar.getInstance();
        itemCal.setTimeInMillis(timeInMillis);
        zeroTime(itemCal);

        Calendar todayCal = Calendar.getInstance();
        zeroTime(todayCal);

        // Both calendars sit at local midnight, so the gap is a whole number of days. Across a
        // daylight-saving change, a 23- or 25-hour day is rounded back to 1.
        int diffDays = (int) Math.round((itemCal.getTimeInMillis() - todayCal.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));

        // Today gets no label.
        if (diffDays == 0) {
            return "";
        }

        SimpleDateFormat sdfDate = new SimpleDateFormat(context.getString(R.string.rce_date_mm_dd), Locale.getDefault());
        String dateStr = sdfDate.format(itemCal.getTime());

        // Only tomorrow gets the tomorrow word. Later days and past days get a weekday instead.
        if (diffDays == 1) {
            return dateStr + " " + context.getString(R.string.rce_date_tomorrow);
        }

        String[] weekdays = context.getResources().getStringArray(R.array.rce_meeting_week_days_short);
        // DAY_OF_WEEK 1 (Sunday) maps to index 0, so the array must start with Sunday. If the
        // array is too short for the index, the date is returned alone.
        int idx = itemCal.get(Calendar.DAY_OF_WEEK) - 1;
        if (idx < 0 || idx >= weekdays.length) {
            return dateStr;
        }
        return dateStr + " " + weekdays[idx];
    }

    /**
     * Moves cal to local midnight of its own day, as today() does for the current date.
     */
    private static void zeroTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
