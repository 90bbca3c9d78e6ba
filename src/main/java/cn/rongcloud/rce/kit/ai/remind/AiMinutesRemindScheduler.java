/*
 * Schedules one broadcast alarm per upcoming meeting, five minutes before it starts, aimed at
 * AiMinutesRemindReceiver. reschedule always calls cancelAll first. It then builds an intent
 * carrying the meeting's id, title, times, BEFORE phase and sources, and wraps it in a
 * PendingIntent whose request code comes from the meeting's occurrence key. scheduleAlarm chooses
 * an exact or inexact alarm from the SDK level and permission. activeAlarms and
 * earlierAlarmsCancelled are instance state shared by reschedule and cancelAll.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.bean.RemindableMeeting;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过 AlarmManager 在会议前 5 分钟触发提醒广播。
 */
public final class AiMinutesRemindScheduler {

    private static final String TAG = "AiMinutesRemindSched";
    /**
     * Request codes span from this base up to base plus 9999, and the cancelAll sweep covers
     * exactly that range.
     */
    private static final int REQUEST_CODE_BASE = 0x8100;

    private final Context appContext;
    /**
     * Holds only PendingIntents created by this instance; the first cancelAll also looks up the
     * reminder request codes to cancel alarms set by another instance.
     */
    private final List<PendingIntent> activeAlarms = new ArrayList<>();
    /**
     * Set by the first cancelAll, so the 10000-code sweep runs at most once per instance.
     */
    private boolean earlierAlarmsCancelled;

    public AiMinutesRemindScheduler(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * meetings must not be null; null entries and entries without an eventId are skipped.
     */
    public void reschedule(List<RemindableMeeting> meetings) {
        cancelAll();
        long now = System.currentTimeMillis();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "AlarmManager unavailable, reminders will NOT be scheduled");
            return;
        }
        for (RemindableMeeting meeting : meetings) {
            if (meeting == null || TextUtils.isEmpty(meeting.eventId)) {
                continue;
            }
            // For example, a start at 10:00 triggers at 09:55. If it is already 09:57, the meeting
            // is skipped and no late alarm is set.
            long triggerAt = meeting.startMs - AiMinutesRemindTime.BEFORE_LEAD_MS_FIVE;
            if (triggerAt <= now) {
                continue;
            }
            // Action and component must match the intent used in cancelAll's sweep. PendingIntent
            // matching ignores extras, so the sweep finds these alarms whatever they carry.
            Intent intent = new Intent(appContext, AiMinutesRemindReceiver.class);
            intent.setAction("cn.rongcloud.rce.ACTION_AI_MINUTES_REMIND");
            intent.putExtra("event_id", meeting.eventId);
            intent.putExtra("title", meeting.title);
            intent.putExtra("start_ms", meeting.startMs);
            intent.putExtra("end_ms", meeting.endMs);
            intent.putExtra("phase", RemindPhase.BEFORE.name());
            if (meeting.sources != null && !meeting.sources.isEmpty()) {
                intent.putStringArrayListExtra("sources", new ArrayList<>(meeting.sources));
            }
            // The mask makes the hash non-negative before the remainder. For example, hash -5
            // becomes 2147483643, which leaves 3643, so the code is base plus 3643. The same
            // occurrence key always maps to the same code.
            int requestCode = REQUEST_CODE_BASE
                    + ((meeting.occurrenceKey().hashCode() & 0x7fffffff) % 10000);
            // FLAG_UPDATE_CURRENT means an existing PendingIntent with this code gets its extras
            // replaced rather than a second one being created.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            activeAlarms.add(pendingIntent);
            scheduleAlarm(alarmManager, triggerAt, pendingIntent, meeting, now);
        }
    }

    /**
     * From Android S on, an exact alarm is used only when canScheduleExactAlarms allows it;
     * otherwise an inexact one. Below S it is always exact. Both kinds are allow-while-idle
     * RTC_WAKEUP, so they can fire in idle mode.
     */
    private void scheduleAlarm(
            AlarmManager alarmManager,
            long triggerAt,
            PendingIntent pendingIntent,
            RemindableMeeting meeting,
            long now) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                    Log.d(TAG, "Ai灵记 alarm set (exact) for " + meeting.title + " at " + triggerAt + " (startMs=" + meeting.startMs + ", now=" + now + ")");
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                    Log.w(TAG, "Ai灵记 exact alarm not allowed, fallback inexact for " + meeting.title);
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                Log.d(TAG, "Ai灵记 alarm set (exact) for " + meeting.title + " at " + triggerAt + " (startMs=" + meeting.startMs + ", now=" + now + ")");
            }
        } catch (SecurityException e) {
            // The fallback call itself is not wrapped, so an exception from it propagates out of
            // reschedule.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            Log.w(TAG, "Ai灵记 exact alarm denied, fallback inexact for " + meeting.title, e);
        }
    }

    /**
     * Below S there is no exact-alarm permission check, so the result is always true.
     */
    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    /**
     * Cancels this instance's own PendingIntents first. Then, once per instance, it probes every
     * code in the range with FLAG_NO_CREATE, which returns null when no matching PendingIntent
     * exists, so only live ones are cancelled.
     */
    public void cancelAll() {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        for (PendingIntent pendingIntent : activeAlarms) {
            alarmManager.cancel(pendingIntent);
        }
        activeAlarms.clear();
        if (earlierAlarmsCancelled) {
            return;
        }
        earlierAlarmsCancelled = true;
        Intent intent = new Intent(appContext, AiMinutesRemindReceiver.class);
        intent.setAction("cn.rongcloud.rce.ACTION_AI_MINUTES_REMIND");
        for (int code = REQUEST_CODE_BASE; code < REQUEST_CODE_BASE + 10000; code++) {
            PendingIntent existing = PendingIntent.getBroadcast(
                    appContext,
                    code,
                    intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (existing != null) {
                alarmManager.cancel(existing);
            }
        }
    }
}
