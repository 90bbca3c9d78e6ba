/*
 * Receives the reminder alarm broadcast, rebuilds a RemindableMeeting from the Intent extras and
 * passes it, with its phase, to AiMinutesRemindManager.onAlarmFired once the manager is
 * initialized. Broadcasts with another action, a missing event id, or a non-positive start or end
 * time are dropped.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.bean.RemindableMeeting;

import java.util.ArrayList;

/**
 * AlarmManager 到点触发 Ai灵记提醒。
 */
public class AiMinutesRemindReceiver extends BroadcastReceiver {

    private static final String TAG = "AiMinutesRemindRecv";

    /**
     * Package-private so that other classes in this package can use the same action and extra
     * keys.
     */
    static final String ACTION_REMIND = "cn.rongcloud.rce.ACTION_AI_MINUTES_REMIND";
    static final String EXTRA_EVENT_ID = "event_id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_START_MS = "start_ms";
    static final String EXTRA_END_MS = "end_ms";
    static final String EXTRA_SOURCES = "sources";
    static final String EXTRA_PHASE = "phase";

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync is paired with finish in the finally block; because handleReceive runs
        // synchronously here, finish is reached whether it returns or throws.
        final PendingResult pending = goAsync();
        try {
            handleReceive(context, intent);
        } finally {
            pending.finish();
        }
    }

    private void handleReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_REMIND.equals(intent.getAction())) {
            return;
        }
        String eventId = intent.getStringExtra(EXTRA_EVENT_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        long startMs = intent.getLongExtra(EXTRA_START_MS, 0L);
        long endMs = intent.getLongExtra(EXTRA_END_MS, 0L);
        ArrayList<String> sources = intent.getStringArrayListExtra(EXTRA_SOURCES);
        String phaseStr = intent.getStringExtra(EXTRA_PHASE);
        // A missing phase defaults to BEFORE; an unknown name makes valueOf throw, the exception
        // is swallowed, and the phase stays BEFORE.
        RemindPhase phase = RemindPhase.BEFORE;
        try {
            if (!TextUtils.isEmpty(phaseStr)) {
                phase = RemindPhase.valueOf(phaseStr);
            }
        } catch (Exception ignored) {
        }
        Log.d(TAG, "alarm fired: eventId=" + eventId + " phase=" + phase);
        // getLongExtra returns 0 for absent times, so a zero start or end marks an incomplete
        // alarm Intent.
        if (TextUtils.isEmpty(eventId) || startMs <= 0L || endMs <= 0L) {
            Log.w(TAG, "alarm extras invalid, skip");
            return;
        }

        AiMinutesRemindManager manager = AiMinutesRemindManager.getInstance();
        // Initialized before use because the process may have been started only to deliver this
        // broadcast.
        manager.ensureInitialized(context.getApplicationContext());

        RemindableMeeting meeting = new RemindableMeeting();
        meeting.eventId = eventId;
        meeting.title = title;
        meeting.startMs = startMs;
        meeting.endMs = endMs;
        if (sources != null && !sources.isEmpty()) {
            meeting.sources.addAll(sources);
        } else {
            restoreSourcesFromEventId(meeting);
        }
        manager.onAlarmFired(meeting, phase);
    }

    /** Extras 未带 sources 时按 cal_ 前缀恢复来源。 */
    private static void restoreSourcesFromEventId(RemindableMeeting meeting) {
        if (meeting == null || TextUtils.isEmpty(meeting.eventId)) {
            return;
        }
        // For example, "cal_123" maps to calendar, and any other id maps to schedule.
        if (meeting.eventId.startsWith("cal_")) {
            meeting.sources.add("calendar");
        } else {
            meeting.sources.add("schedule");
        }
    }
}
