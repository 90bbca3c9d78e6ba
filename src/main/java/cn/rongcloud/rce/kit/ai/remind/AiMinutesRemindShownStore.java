/*
 * Keeps per-day "shown" flags for meetings in TeamsShareDataManager store 3. Each key is the
 * prefix, then app_ or sys_, then the occurrence key, then _consume_ and today's date. isShown and
 * markShown rebuild the key from the current date on every call, so a flag set one day is not seen
 * the next. clearStale drops prefixed keys from other days, clearAll drops every prefixed key, and
 * clearAppAccountLedger drops only the app_ ones.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.bean.RemindableMeeting;

/**
 * 本地记录当日已消费的提醒场次，避免重复弹窗。
 */
public final class AiMinutesRemindShownStore {

    private static final String KEY_PREFIX = "ai_minutes_remind_shown_";
    private static final String ACTION_CONSUME = "consume";

    public void clearStale() {
        // Keys built by buildKey end with "_consume_" plus the yyyy-MM-dd date, so any prefixed
        // key without today's suffix belongs to another day.
        String todaySuffix = "_" + ACTION_CONSUME + "_" + AiMinutesRemindTime.todayDate(System.currentTimeMillis());
        String[] keys = TeamsShareDataManager.getInstance().getAllKey(3);
        if (keys == null || keys.length == 0) {
            return;
        }
        for (String key : keys) {
            if (key == null || !key.startsWith(KEY_PREFIX)) {
                continue;
            }
            if (!key.endsWith(todaySuffix)) {
                TeamsShareDataManager.getInstance().remove(3, key);
            }
        }
    }

    public void clearAll() {
        String[] keys = TeamsShareDataManager.getInstance().getAllKey(3);
        if (keys == null || keys.length == 0) {
            return;
        }
        for (String key : keys) {
            if (key != null && key.startsWith(KEY_PREFIX)) {
                TeamsShareDataManager.getInstance().remove(3, key);
            }
        }
    }

    public boolean isShown(RemindableMeeting meeting) {
        Log.d("1213", "日程isShown: key:" + buildKey(meeting));
        // An unknown key reads as false, so a meeting counts as not shown until markShown stores
        // true.
        return TeamsShareDataManager.getInstance().getBoolean(buildKey(meeting),false,3);
    }


    public void markShown(RemindableMeeting meeting) {
        Log.d("1213", "日程markShown: key:" + buildKey(meeting));
        TeamsShareDataManager.getInstance().put(buildKey(meeting), true, 3);
    }

    public void clearAppAccountLedger() {
        String[] keys = TeamsShareDataManager.getInstance().getAllKey(3);
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            if (key == null || !key.startsWith(KEY_PREFIX + "app_")) {
                continue;
            }
            TeamsShareDataManager.getInstance().remove(3, key);
        }
    }

    /**
     * sources must not be null. "schedule" wins over "calendar", so a meeting found in both gets
     * app_. With neither source, an eventId starting "cal_" gives sys_, and anything else gives
     * app_.
     */
    private String resolveSourcePrefix(RemindableMeeting meeting) {
        if (meeting.sources.contains("schedule")) {
            return "app_";
        }
        if (meeting.sources.contains("calendar")) {
            return "sys_";
        }
        if (!TextUtils.isEmpty(meeting.eventId) && meeting.eventId.startsWith("cal_")) {
            return "sys_";
        }
        return "app_";
    }

    /**
     * Uses the current date, not the meeting's, so the same occurrence gets a fresh key each day.
     * For example, occurrence key K from the calendar becomes
     * ai_minutes_remind_shown_sys_K_consume_ followed by today.
     */
    private String buildKey(RemindableMeeting meeting) {
        String date = AiMinutesRemindTime.todayDate(System.currentTimeMillis());
        return KEY_PREFIX + resolveSourcePrefix(meeting) + meeting.occurrenceKey() + "_" + ACTION_CONSUME + "_" + date;
    }
}
