package io.rong.imkit.utils;

import android.content.Context;

import io.rong.imkit.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Times of messages as lists show them: the hour today, "yesterday", the date further back. */
public class RongDateUtils {

    private RongDateUtils() {
    }

    /** For the conversation list: "09:30", "昨天 09:30", "03/21" this year, "2023/03/21" before. */
    public static String getConversationListFormatDate(long time, Context context) {
        if (isSameDay(time, 0)) {
            return format(time, "HH:mm");
        } else if (isSameDay(time, -1)) {
            return context.getString(R.string.rc_yesterday_format, format(time, "HH:mm"));
        } else if (isThisYear(time)) {
            return format(time, "MM/dd");
        }
        return format(time, "yyyy/MM/dd");
    }

    /** For the time over messages: as the list's, with the hour also on older days. */
    public static String getConversationFormatDate(long time, Context context) {
        if (isSameDay(time, 0)) {
            return format(time, "HH:mm");
        } else if (isSameDay(time, -1)) {
            return context.getString(R.string.rc_yesterday_format, format(time, "HH:mm"));
        } else if (isThisYear(time)) {
            return format(time, "MM/dd HH:mm");
        }
        return format(time, "yyyy/MM/dd HH:mm");
    }

    /** Whether a message's time is shown: it came more than intervalSeconds after the one before. */
    public static boolean isShowChatTime(long currentTime, long previousTime, int intervalSeconds) {
        return Math.abs(currentTime - previousTime) > intervalSeconds * 1000L;
    }

    private static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** Whether the time falls on today plus dayOffset days. */
    private static boolean isSameDay(long time, int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, dayOffset);
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return day.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isThisYear(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return Calendar.getInstance().get(Calendar.YEAR) == then.get(Calendar.YEAR);
    }
}
