/*
 * Shows an AI minutes reminder for a RemindableMeeting either as an in-app dialog or as a system
 * notification, and records each successful display in the shared AiMinutesRemindShownStore so the
 * same meeting is not reminded twice. Both entry points first skip when AiRecordManager reports an
 * active session or the store already marks the meeting. After those checks, showFromAlarm always
 * takes the notification path. show() also skips while a dialog is up, and picks a dialog only
 * when the process is at least STARTED and a live Activity exists. The volatile dialogShowing flag
 * is shared by show(), showDialog(), the dismiss listener and the setter, so only one dialog is up
 * at a time.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.web.AiRecordWebBridgeActivity;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.AiMinutesRemindDialog;

import com.brivario.microapplication.ai.AiRecordLaunchHelper;
import com.brivario.microapplication.ai.AiRecordManager;

import io.rong.imkit.rcelib.manager.ActivityLifecycleManager;
import io.rong.imkit.utils.RouteUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 展示 AI 灵记提醒：
 * <ul>
 *   <li>App 前台 → 弹 {@link AiMinutesRemindDialog}（无可用 Activity 则改发通知）</li>
 *   <li>App 后台/关闭 → 发系统通知，点击进入 AI 灵记列表</li>
 * </ul>
 */
public final class AiMinutesRemindNotifier {

    private static final String TAG = "AiMinutesRemindNotify";
    private static final String CHANNEL_ID = "ai_minutes_remind_channel";
    /**
     * Base for notification ids and PendingIntent request codes; showNotification adds a 0–9999
     * offset, so ids fall in 33280–43279.
     */
    private static final int NOTIFICATION_ID_BASE = 33280;

    private final Context appContext;
    private final AiMinutesRemindShownStore shownStore;
    /**
     * True from the moment showDialog commits to a dialog until that dialog is dismissed or fails
     * to show; callers can also set it through setDialogShowing so that show() holds back.
     */
    private volatile boolean dialogShowing;

    public AiMinutesRemindNotifier(Context appContext, AiMinutesRemindShownStore shownStore) {
        // Keeps the application context so the notifier does not hold the caller's Activity and
        // can be used from a broadcast.
        this.appContext = appContext.getApplicationContext();
        this.shownStore = shownStore;
    }

    /**
     * 系统 AlarmManager 到点触发，直接发通知。
     */
    public void showFromAlarm(RemindableMeeting meeting, RemindPhase phase) {
        // Same two guards as show(), but with no dialogShowing check, so the alarm path posts a
        // notification even while a dialog is up.
        if (AiRecordManager.getInstance().hasActiveSession()) {
            Log.d(TAG, "Ai灵记 skip alarm show, ai minutes in use eventId=" + meeting.eventId);
            return;
        }
        if (shownStore.isShown(meeting)) {
            Log.d(TAG, "Ai灵记 skip alarm show, already shown eventId=" + meeting.eventId);
            return;
        }
        showNotification(meeting, phase);
    }

    public void setDialogShowing(boolean showing) {
        this.dialogShowing = showing;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public void show(RemindableMeeting meeting, RemindPhase phase) {
        if (AiRecordManager.getInstance().hasActiveSession()) {
            Log.d(TAG, "Ai灵记 skip show, ai minutes in use eventId=" + meeting.eventId);
            return;
        }
        if (shownStore.isShown(meeting)) {
            Log.d(TAG, "Ai灵记 skip show, already shown eventId=" + meeting.eventId);
            return;
        }
        // A meeting arriving while a dialog is up is dropped here, not queued, and is not marked
        // shown, so a later call can still remind it.
        if (dialogShowing) {
            Log.d(TAG, "Ai灵记 skip show, dialog showing eventId=" + meeting.eventId);
            return;
        }
        // 按「App 可见」决定展示策略：可见且有可用 Activity 时弹窗，否则发通知。
        if (isAppInForeground()) {
            // If the app is visible but the current Activity is missing, finishing or destroyed,
            // control falls through to the notification below.
            Activity top = getTopActivity();
            if (top != null && !top.isFinishing()) {
                showDialog(top, meeting, phase);
                return;
            }
        }
        Log.w(TAG, "Ai灵记 app visible but no top activity, defer show eventId="
                + meeting.eventId);
        // Reached when the app is in the background or has no usable Activity; a notification is
        // the fallback in both cases.
        showNotification(meeting, phase);
    }

    private boolean isAppInForeground() {
        // ProcessLifecycleOwner reaches STARTED when the first Activity starts and drops below it
        // after the last one stops, so this tracks the visibility of the whole process rather than
        // of one Activity.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED);
    }

    @Nullable
    private Activity getTopActivity() {
        // Returns null rather than a finishing or destroyed Activity, because a dialog cannot be
        // attached to such a window.
        Activity activity = ActivityLifecycleManager.getInstance().getCurrentActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            return activity;
        }
        return null;
    }

    private void showDialog(final Activity activity, final RemindableMeeting meeting,
            RemindPhase phase) {
        // Re-checked and set at once so that a second request arriving before this dialog is shown
        // does not open another one.
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;

        // For example, a startMs of 09:00 and an endMs of 10:30 local time give "09:00–10:30",
        // which is inserted into the localized "today" string.
        String timeRange = formatTimeRange(meeting.startMs, meeting.endMs);
        String today = activity.getString(R.string.rce_ai_remind_today_time, timeRange);
        AiMinutesRemindDialog dialog = AiMinutesRemindDialog.newInstance(
                activity,
                meeting.startMs,
                meeting.title,
                today,
                activity.getString(R.string.rce_want_to_ai_linhji),
                activity.getString(R.string.rce_start_lingji),
                activity.getString(R.string.rce_start_lingji_not_now));
        dialog.setPromptButtonClickedListener(
                new AiMinutesRemindDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Log.d("1213",
                                "Ai灵记提醒弹窗：" + GsonUtil.getInstance().objToJson(meeting));
                        // The meeting can end while the dialog sits open; once the current time
                        // reaches endMs, the list is not opened and a toast is shown instead.
                        if (System.currentTimeMillis() >= meeting.endMs) {
                            ToastUtil.showToast(R.string.rce_meeting_end);
                            return;
                        }
                        openAiMinutesList(activity, meeting);
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        // 不打开列表
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clearing the flag here covers both buttons and any other dismissal, which lets
                // show() proceed for the next meeting.
                dialogShowing = false;
                Log.d(TAG, "Ai灵记 dialog dismissed, allow next");
            }
        });
        try {
            dialog.show();
            // The meeting is marked only after show() returns, so a failed dialog leaves it
            // eligible for another reminder.
            shownStore.markShown(meeting);
            Log.d(TAG, "Ai灵记 dialog shown eventId=" + meeting.eventId);
        } catch (Exception e) {
            Log.e(TAG, "Ai灵记 dialog show failed", e);
            dialogShowing = false;
            // On failure the flag is released; a notification replaces the dialog only if the app
            // has meanwhile left the foreground, and otherwise nothing is shown now.
            if (!isAppInForeground()) {
                showNotification(meeting, phase);
            }
        }
    }

    private void showNotification(RemindableMeeting meeting, RemindPhase phase) {
        // The channel is created before posting because, on Android 8.0 and later, notifications
        // on a missing channel are not displayed; creating an existing channel again only updates
        // its name and description.
        ensureChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later require the runtime POST_NOTIFICATIONS grant; without it the
            // reminder is dropped and not marked shown.
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Ai灵记 POST_NOTIFICATIONS not granted, skip");
                return;
            }
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
        if (!manager.areNotificationsEnabled()) {
            Log.w(TAG, "Ai灵记 notifications disabled, skip eventId=" + meeting.eventId);
            return;
        }
        Intent intent = buildLaunchIntent(meeting);
        if (intent == null) {
            Log.e(TAG, "Ai灵记 skip notification, buildLaunchIntent null eventId="
                    + meeting.eventId);
            return;
        }
        // Masking the sign bit makes the hash non-negative before the modulo. For example, a
        // hashCode of -5 becomes 2147483643, and 2147483643 % 10000 = 3643, giving id 36923. The
        // same value is the PendingIntent request code, so reposting one occurrence replaces its
        // notification, and FLAG_UPDATE_CURRENT refreshes the intent extras.
        int notificationId = NOTIFICATION_ID_BASE
                + ((meeting.occurrenceKey().hashCode() & 0x7FFFFFFF) % 10000);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                appContext,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Looks up a notification_small_icon drawable by name; getIdentifier returns 0 when there
        // is none, so the app's launcher icon is used instead.
        int smallIconRes = appContext.getResources().getIdentifier("notification_small_icon",
                "drawable", appContext.getPackageName());
        if (smallIconRes <= 0) {
            smallIconRes = appContext.getApplicationInfo().icon;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(smallIconRes)
                .setContentTitle(appContext.getString(cn.rongcloud.common.R.string.rce_ai_minutes_remind_title))
                .setContentText(appContext.getString(cn.rongcloud.common.R.string.rce_ai_minutes_remind_body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        // notify can throw SecurityException if the permission is revoked between the check and
        // the post; the meeting then stays unmarked.
        try {
            manager.notify(notificationId, builder.build());
            shownStore.markShown(meeting);
            Log.d(TAG, "Ai灵记 notification posted for " + meeting.occurrenceKey());
        } catch (SecurityException e) {
            Log.e(TAG, "Ai灵记 notify failed", e);
        }
    }

    private void openAiMinutesList(Context context, RemindableMeeting meeting) {
        String url = AiRecordLaunchHelper.buildAiRecordListUrl();
        // On the dialog path, the list opens from the live Activity through RouteUtils, whereas
        // the notification path builds an explicit Intent in buildLaunchIntent.
        RouteUtils.routeToAiRecordWebActivity(
                context, url, "AI灵记", meeting, false, true);
    }

    @Nullable
    private Intent buildLaunchIntent(RemindableMeeting meeting) {
        String url = AiRecordLaunchHelper.buildAiRecordListUrl();
        // An empty list URL yields null, and showNotification then posts nothing.
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "Ai灵记buildLaunchIntent: ai record url empty");
            return null;
        }
        Class<?> activityClass = RouteUtils.getRouteToActivity(
                RouteUtils.RongActivityType.AiRecordWebBridgeViewActivity);
        // Falls back to AiRecordWebBridgeActivity when RouteUtils returns no class for this route
        // type.
        if (activityClass == null) {
            activityClass = AiRecordWebBridgeActivity.class;
            Log.w(TAG, "Ai灵记 buildLaunchIntent: RouteUtils not ready, use AiRecordWebBridgeActivity");
        }
        Intent target = new Intent(appContext, activityClass);
        target.putExtra("web_url", url);
        target.putExtra(CommonConstant.ConversationConst.TITLE, "AI灵记");
        // The meeting object goes in as an extra, so RemindableMeeting must be Parcelable or
        // Serializable for a putExtra overload to accept it.
        target.putExtra("aiLingJiTag",meeting);
        target.putExtra("need_vpn", false);
        // NEW_TASK is required because the Intent is started from the application context;
        // REORDER_TO_FRONT brings an existing instance of the Activity forward instead of stacking
        // a new one.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return target;
    }

    private void ensureChannel() {
        // Notification channels exist only from API 26; older versions rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) appContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                appContext.getString(cn.rongcloud.common.R.string.rce_ai_minutes_remind_channel),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(appContext.getString(cn.rongcloud.common.R.string.rce_ai_minutes_remind_body));
        channel.enableVibration(true);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private String formatTimeRange(long startMs, long endMs) {
        // A new formatter on each call avoids sharing the non-thread-safe SimpleDateFormat; HH:mm
        // gives 24-hour time in the device time zone.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return format.format(new Date(startMs)) + "–" + format.format(new Date(endMs));
    }
}
