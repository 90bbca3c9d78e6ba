/*
 * Narrows RemindableMeeting lists for reminders. filter keeps valid meetings that start today,
 * filterForH5Schedules keeps valid ones running now or starting within four hours, and removeShown
 * drops those the shown store reports as already shown. Both time filters read the clock once per
 * call and share one validity check.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.bean.RemindableMeeting;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒候选过滤：当天 + 未提醒 + 排除已取消/已结束。
 */
public final class AiMinutesRemindFilter {

    /**
     * Only removeShown consults the store; the time filters do not.
     */
    private final AiMinutesRemindShownStore shownStore;

    public AiMinutesRemindFilter(AiMinutesRemindShownStore shownStore) {
        this.shownStore = shownStore;
    }

    public List<RemindableMeeting> filter(List<RemindableMeeting> input) {
        long now = System.currentTimeMillis();
        // Start must fall in [dayStart, dayEnd). A meeting that started earlier today and has not
        // yet ended still passes, since only ended meetings are rejected.
        long dayStart = AiMinutesRemindTime.todayStartMs(now);
        long dayEnd = AiMinutesRemindTime.tomorrowStartMs(now);
        List<RemindableMeeting> out = new ArrayList<>();
        if (input == null) {
            return out;
        }
        for (RemindableMeeting m : input) {
            if (!passesBaseValidation(m, now)) {
                continue;
            }
            if (m.startMs >= dayStart && m.startMs < dayEnd) {
                out.add(m);
            }
        }
        return out;
    }

    public List<RemindableMeeting> filterForH5Schedules(List<RemindableMeeting> input) {
        long now = System.currentTimeMillis();
        // 未来 4 小时
        long next4hEnd = now + 4 * 60 * 60 * 1000L;
        List<RemindableMeeting> out = new ArrayList<>();
        if (input == null) {
            return out;
        }

        for (RemindableMeeting m : input) {
            if (!passesBaseValidation(m, now)) {
                continue;
            }
            // Example at 10:00: a 9:30–10:30 meeting is current. One starting at 13:30 is before
            // 14:00 and is kept, one at 14:01 is not, and a meeting that started yesterday and is
            // still running is kept as current.
            boolean current = now >= m.startMs && now < m.endMs;
            boolean nextFour = m.startMs >= now && m.startMs <= next4hEnd;
            if (current || nextFour) {
                out.add(m);
            }
        }
        return out;
    }

    private static boolean passesBaseValidation(RemindableMeeting m, long now) {
        if (m == null || TextUtils.isEmpty(m.eventId)) {
            return false;
        }
        // Rejects missing times and meetings of zero or negative length.
        if (m.startMs <= 0 || m.endMs <= 0 || m.endMs <= m.startMs) {
            return false;
        }
        // The end is exclusive, so a meeting ending exactly now is dropped.
        if (now >= m.endMs) {
            return false;
        }
        // 状态值 2 及以上视为已取消
        if (m.status >= 2) {
            return false;
        }
        // Keyword checks are plain case-sensitive substring tests on title or description; only
        // the colon form must appear at the start of the text.
        if (isCancelledByText(m)) {
            return false;
        }
        return true;
    }

    private static boolean isCancelledByText(RemindableMeeting m) {
        return containsCancelKeyword(m.title) || containsCancelKeyword(m.description);
    }

    private static boolean containsCancelKeyword(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        return text.contains("会议取消")
                || text.contains("日程取消")
                || text.contains("已取消")
                || text.contains("取消会议")
                || text.contains("取消日程")
                || text.contains("取消预定")
                || text.contains("取消预约")
                || text.startsWith("取消:");
    }

    public List<RemindableMeeting> removeShown(List<RemindableMeeting> input) {
        List<RemindableMeeting> out = new ArrayList<>();
        if (input == null) {
            return out;
        }
        for (RemindableMeeting m : input) {
            Log.d("1213", "日程removeShown: "+shownStore.isShown(m));
            // Null entries are dropped. The store alone decides whether a meeting counts as
            // already shown.
            if (m == null || shownStore.isShown(m)) {
                continue;
            }
            out.add(m);
        }
        return out;
    }
}
