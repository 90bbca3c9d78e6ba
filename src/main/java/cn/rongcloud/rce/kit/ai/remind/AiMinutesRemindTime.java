/*
 * Date and time helpers in the device's default time zone: local day boundaries, yyyy-MM-dd
 * strings, parsing a date with a time text, the remind and dedup windows, and their lead-time
 * constants. All methods are static, and none keep state between calls.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提醒相关的日期与时间工具。
 */
public final class AiMinutesRemindTime {

    /** 消费窗口在会议开始前的提前量：3 分钟。 */
    public static final long BEFORE_LEAD_MS = 3 * 60 * 1000L;

    /** 闹钟提醒的提前量：会议前 5 分钟。 */
    public static final long BEFORE_LEAD_MS_FIVE = 5 * 60 * 1000L;

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    /** 判定两个开始时间为同一场次的容差：5 分钟。 */
    public static final long DEDUP_TIME_TOLERANCE_MS = 5 * 60 * 1000L;

    public static final long H5_SCHEDULES_WINDOW_MS = 4 * 60 * 60 * 1000L;

    /**
     * find takes the first H:MM or HH:MM match, so "09:30-10:00" gives 09 and 30.
     */
    private static final Pattern TIME_HM = Pattern.compile("(\\d{1,2}):(\\d{2})");

    /**
     * Inclusive at the edge. For example, 10:00 and 10:05:00 match (exactly 300000 ms apart),
     * while 10:05:01 does not.
     */
    public static boolean isStartWithinTolerance(long startMs, long otherStartMs) {
        return Math.abs(startMs - otherStartMs) <= DEDUP_TIME_TOLERANCE_MS;
    }

    private AiMinutesRemindTime() {
    }

    /**
     * Returns a new Calendar at local midnight of the day containing ms, so callers may change it
     * freely.
     */
    public static Calendar dayStart(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static long todayStartMs(long nowMs) {
        return dayStart(nowMs).getTimeInMillis();
    }

    public static long tomorrowStartMs(long nowMs) {
        Calendar c = dayStart(nowMs);
        // Adding a day keeps the wall-clock midnight and rolls over month and year ends. On a
        // daylight-saving switch day the result is therefore not exactly 24 hours later.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    public static String todayDate(long nowMs) {
        return formatDay(nowMs);
    }

    public static String yesterdayDate(long nowMs) {
        Calendar c = dayStart(nowMs);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return formatDay(c.getTimeInMillis());
    }

    private static String formatDay(long ms) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // ASCII digits.
        SimpleDateFormat fmt = new SimpleDateFormat(DAY_PATTERN, Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(ms));
    }

    /**
     * 合并日期字段 + 时间字段（如 "09:30-10:00" 取前段开始时间）。
     */
    public static long parseDateTime(String dateText, String timeText) {
        if (TextUtils.isEmpty(dateText) || TextUtils.isEmpty(timeText)) {
            return 0;
        }
        // At least three dash-separated parts are required. Non-numeric parts throw
        // NumberFormatException, which returns 0. The default lenient Calendar rolls out-of-range
        // values such as month 13 into the next year.
        String[] dp = dateText.trim().split("-");
        if (dp.length < 3) {
            return 0;
        }
        Matcher m = TIME_HM.matcher(timeText.trim());
        if (!m.find()) {
            return 0;
        }
        try {
            // Every field down to milliseconds is set, so nothing from the current time carries
            // into the result.
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            c.set(Calendar.YEAR, Integer.parseInt(dp[0]));
            c.set(Calendar.MONTH, Integer.parseInt(dp[1]) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dp[2]));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(2)));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * 两个时刻是否处于同一自然日。
     */
    public static boolean isSameCalendarDay(long startMs, long nowMs) {
        return todayStartMs(startMs) == todayStartMs(nowMs);
    }

    /**
     * 当前时刻是否已进入「会议开始前 {@link #BEFORE_LEAD_MS} → 结束」消费窗口。
     */
    public static boolean isInRemindConsumeWindow(long startMs, long endMs, long nowMs) {
        // For example, with start 10:00 and end 11:00, this is true from 09:57 inclusive up to,
        // but not including, 11:00.
        if (startMs <= 0 || endMs <= 0 || endMs <= startMs) {
            return false;
        }
        return nowMs >= startMs - BEFORE_LEAD_MS && nowMs < endMs;
    }

    /**
     * Values above 1e12 are taken as milliseconds, and values above 1e9 as seconds. For example,
     * 1_700_000_000 becomes 1_700_000_000_000. Anything smaller returns 0.
     */
    public static long parseBeginLong(String beginText, long rawMs) {
        if (rawMs > 1_000_000_000_000L) {
            return rawMs;
        }
        if (rawMs > 1_000_000_000L) {
            return rawMs * 1000L;
        }
        return 0;
    }
}
