/*
 * Decides whether a calendar event should be left out of AI reminders. shouldIgnore runs quick
 * rejections in turn (null, all-day, birthday by calendar or title, holiday or subscribed
 * calendar, holiday title). An event that passes all of them is then judged on its title, which
 * must contain a meeting keyword. Keywords come from the cached team app config when it yields a
 * non-empty list, otherwise from the built-in list; the two lists are never merged.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.register.CalendarEventInfo;
import cn.rongcloud.utils.GsonUtil;

import io.rong.imkit.rcelib.config.TeamsConfigInfo;
import io.rong.imkit.rcelib.config.model.AppAiMinutesRemindConfig;

import java.util.Arrays;
import java.util.Locale;

/**
 * 日程过滤器：将日历事件过滤为只剩需要 AI 提醒的会议/事项。
 */
public class CalendarEventFilter {

    private static final String TAG = "CalendarEventFilter";

    /**
     * Fallback keywords, matched as case-sensitive substrings of the title: "需求评审" is kept through
     * "评审", while "项目周会" matches none of them and is ignored.
     */
    private static final String[] MEETING_KEYWORDS = new String[]{
            "会议",
            "例会",
            "评审",
            "面试",
            "培训",
            "访谈",
            "同步",
            "沟通",
            "讨论",
            "对齐",
            "复盘",
            "分享",
            "演示",
            "汇报",
            "答辩"
    };

    /**
     * Returns true when the event should get no reminder. The keyword test comes last, so an
     * all-day or birthday event is dropped even if its title contains "会议".
     */
    public static boolean shouldIgnore(CalendarEventInfo event) {
        if (event == null) {
            return true;
        }
        if (event.allDay) {
            return true;
        }
        if (isBirthdayCalendar(event) || isBirthdayByTitle(event)) {
            return true;
        }
        if (isSubscriptionOrHolidayCalendar(event) || isHolidayByTitle(event)) {
            return true;
        }
        return !hasMeetingKeyword(event);
    }

    /**
     * Null fields become empty strings so contains() cannot throw. The account type is compared
     * case-insensitively.
     */
    private static boolean isBirthdayCalendar(CalendarEventInfo event) {
        String calendarName = safe(event.calendarName);
        String accountType = safe(event.accountType);
        if (calendarName.contains("生日")
                || containsIgnoreCase(calendarName, "Birthday")) {
            return true;
        }
        return "com.android.birthday".equalsIgnoreCase(accountType);
    }

    private static boolean isBirthdayByTitle(CalendarEventInfo event) {
        String title = safe(event.title);
        return title.contains("生日") || containsIgnoreCase(title, "Birthday");
    }

    private static boolean isSubscriptionOrHolidayCalendar(CalendarEventInfo event) {
        String calendarName = safe(event.calendarName);
        return calendarName.contains("节假日")
                || calendarName.contains("订阅")
                || containsIgnoreCase(calendarName, "Holiday")
                || containsIgnoreCase(calendarName, "Subscribed");
    }

    private static boolean isHolidayByTitle(CalendarEventInfo event) {
        String title = safe(event.title);
        return title.contains("节假日")
                || title.contains("法定")
                || containsIgnoreCase(title, "Holiday");
    }

    /**
     * The config is read and parsed again on every call, so a change to the cached config applies
     * from the next event. Blank entries, such as the one "a,,b" yields, are skipped.
     */
    private static boolean hasMeetingKeyword(CalendarEventInfo event) {
        String title = safe(event.title);
        String[] configList = getMeetingKeywordsFromConfig();
        Log.d(TAG, "hasMeetingKeyword:configList: " + Arrays.toString(configList));
        // A null or empty result falls back to the built-in list; a config value of "," splits to
        // no elements and ends up here.
        if (configList == null || configList.length == 0) {
            configList = MEETING_KEYWORDS;
        }
        for (String keyword : configList) {
            if (!TextUtils.isEmpty(keyword) && title.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从 TeamsConfigInfo 里读取 schedule_filter 参数配置的关键字列表。
     * 如果缓存为空、解析失败或参数为空，返回 null 由调用方走兜底。
     */
    private static String[] getMeetingKeywordsFromConfig() {
        try {
            String teamsAppConfig = TeamsCacheUtil.getInstance().getTeamsAppConfig();
            if (TextUtils.isEmpty(teamsAppConfig)) {
                return null;
            }
            TeamsConfigInfo configInfo = GsonUtil.getInstance().fromJson(
                    teamsAppConfig,
                    TeamsConfigInfo.class
            );
            if (configInfo == null) {
                return null;
            }
            AppAiMinutesRemindConfig scheduleConfig = configInfo.getSchedule();
            if (scheduleConfig == null) {
                return null;
            }
            AppAiMinutesRemindConfig.AndroidParam androidParam = scheduleConfig.getSchedule_filter();
            if (androidParam == null) {
                return null;
            }
            String paramValue = androidParam.getParamValue();
            if (TextUtils.isEmpty(paramValue)) {
                return null;
            }
            // Entries are not trimmed: "会议, 评审" gives " 评审" with a leading space, which only
            // matches titles containing that space.
            return paramValue.split("[,，]"); // 支持中文逗号/英文逗号
        } catch (Exception e) {
            // Any cache or parse failure returns null, so the caller uses the defaults instead of
            // failing the filter.
            Log.d(TAG, "Parse meeting keywords config failed", e);
            return null;
        }
    }

    private static String safe(String v) {
        return v == null ? "" : v;
    }

    private static boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null || needle == null || needle.isEmpty()) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device language, so English keywords
        // match the same way on every device.
        return haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }
}
