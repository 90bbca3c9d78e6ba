package io.rong.imkit.rcelib.utils;

import android.content.Context;

import cn.rongcloud.common.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RceDateUtils {

    /**
     * A message time as the conversation list shows it: "HH:mm" today, the yesterday format
     * with "HH:mm" yesterday, "yyyy/MM/dd" before.
     */
    public static String getConversationListFormatDate(long time, Context context) {
        return TimeUtil.getDateString(time);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
