/*
 * Decides, for each received message, whether to post a bar notification, and builds it. init must
 * run first: it keeps the application context and counts started activities, and onReceiveMessage
 * does nothing while the context is unset or while any activity is started. A message passes only
 * if its content type is counted, the interceptor does not block it, and it is high priority or
 * outside the quiet hours set by setQuietHours or refreshQuietHours. Then the conversation's mute
 * status is fetched asynchronously before showNotification posts one notification per conversation
 * that opens it on tap.
 */
package io.rong.imkit.notification;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cn.rongcloud.common.CommonConstant;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.Calendar;
import java.util.Locale;

/**
 * Tells of received messages in the notification bar while the app is in the background. Muted conversations
 * and the user's quiet hours keep it silent, unless the app's interceptor calls the message high priority.
 */
public class RongNotificationManager {

    private static final String CHANNEL_ID = "rc_notification_id";
    private static final RongNotificationManager INSTANCE = new RongNotificationManager();

    private Context context;
    /**
     * Activities between onActivityStarted and onActivityStopped; above 0 means a screen is
     * visible, and notifications are skipped.
     */
    private int startedActivities;
    /** Quiet hours: start as minutes after midnight, and length in minutes (0: none). */
    private int quietStartMinute;
    private int quietSpanMinutes;

    private RongNotificationManager() {
    }

    public static RongNotificationManager getInstance() {
        return INSTANCE;
    }

    /** Follows whether one of the app's screens is shown. */
    public void init(Context context) {
        // Only the first call takes effect, so the lifecycle callback is registered once and the
        // count is not split across several counters.
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();
        // Without an Application context no counter is registered, startedActivities stays 0, and
        // notifications are shown even while a screen is visible.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new LifecycleCounter());
        }
    }

    /** Reads the user's quiet hours from the server. */
    public void refreshQuietHours() {
        // Asynchronous: the quiet hours change only when the server answers, and until then the
        // previous values stay in force.
        RongIMClient.getInstance().getNotificationQuietHours(new RongIMClient.GetNotificationQuietHoursCallback() {
            @Override
            public void onSuccess(String startTime, int spanMinutes) {
                setQuietHours(startTime, spanMinutes);
            }

            // A failed read keeps whatever quiet hours were set before.
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    /** startTime "HH:mm:ss" (or "HH:mm"); a span of 0 or less ends the quiet hours. */
    public void setQuietHours(String startTime, int spanMinutes) {
        // Clearing only the span is enough, because isInQuietTime checks it first and ignores the
        // stale start.
        if (TextUtils.isEmpty(startTime) || spanMinutes <= 0) {
            quietSpanMinutes = 0;
            return;
        }
        // Example: "22:30:00" gives 22*60+30 = 1350; seconds are ignored, and "22" alone gives
        // 1320.
        String[] parts = startTime.split(":");
        try {
            quietStartMinute = Integer.parseInt(parts[0].trim()) * 60
                    + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
            quietSpanMinutes = spanMinutes;
        } catch (NumberFormatException e) {
            // Any part that is not a number turns the quiet hours off rather than keeping
            // half-parsed values.
            quietSpanMinutes = 0;
        }
    }

    /** Whether now lies in the user's quiet hours. */
    public boolean isInQuietTime() {
        if (quietSpanMinutes <= 0) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Minutes since the start, wrapped into 0..1439 so ranges past midnight work. Example:
        // start 1350 (22:30), span 480, now 01:00 = 60; (60-1350)%1440 = -1290, +1440 = 150, %1440
        // = 150 < 480, so it is quiet.
        int sinceStart = ((minute - quietStartMinute) % (24 * 60) + 24 * 60) % (24 * 60);
        // A span of a whole day or more covers every minute.
        return quietSpanMinutes >= 24 * 60 || sinceStart < quietSpanMinutes;
    }

    /** Called for every message received. */
    public void onReceiveMessage(final Message message, int left, boolean hasPackage, boolean offline) {
        if (context == null || message == null || message.getContent() == null || startedActivities > 0) {
            return;
        }
        MessageTag tag = message.getContent().getClass().getAnnotation(MessageTag.class);
        // Only content types whose tag has the counted flag can notify; anything without a
        // MessageTag is skipped.
        if (tag == null || (tag.flag() & MessageTag.ISCOUNTED) == 0) {
            return;
        }
        // Never null, since NotificationConfig swaps a null interceptor for the default one.
        final DefaultInterceptor interceptor = RongConfigCenter.notificationConfig().getInterceptor();
        if (interceptor.isNotificationIntercepted(message)) {
            return;
        }
        final boolean highPriority = interceptor.isHighPriorityMessage(message);
        // High priority skips both the quiet hours check here and the mute check below.
        if (!highPriority && isInQuietTime()) {
            return;
        }
        // The mute status is read per message, so the notification is posted later, on the
        // callback.
        RongIMClient.getInstance().getConversation(message.getConversationType(), message.getTargetId(),
                new RongIMClient.ResultCallback<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        // A missing conversation counts as not muted.
                        boolean muted = conversation != null && conversation.getNotificationStatus()
                                == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB;
                        if (!muted || highPriority) {
                            showNotification(message);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        // If the lookup fails, the message is still announced.
                        showNotification(message);
                    }
                });
    }

    private void showNotification(Message message) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Returns early when the user has turned the app's notifications off, so nothing is built.
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        // On Android O and later a notification needs a channel; it is created once, named after
        // the app label, and reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager system = context.getSystemService(NotificationManager.class);
            if (system != null && system.getNotificationChannel(CHANNEL_ID) == null) {
                system.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        NotificationManager.IMPORTANCE_HIGH));
            }
        }
        String title = title(message);
        CharSequence summary = RongConfigCenter.conversationConfig().getMessageSummary(context, message.getContent());
        // Group notifications prefix the summary with the sender's name when it is cached, e.g.
        // "Ann: hello"; otherwise the bare summary is shown.
        if (message.getConversationType() == Conversation.ConversationType.GROUP) {
            UserInfo sender = UserDataCacheManager.getInstance().getUserInfo(message.getSenderUserId());
            if (sender != null && !TextUtils.isEmpty(sender.getName())) {
                summary = sender.getName() + ": " + summary;
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(summary)
                .setAutoCancel(true)
                .setWhen(message.getSentTime())
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // With no routed conversation screen the notification has no tap action.
        PendingIntent pendingIntent = conversationIntent(message, title);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        // One id per conversation, built from the type value and target id, so a newer message
        // replaces the older notification of the same conversation.
        int id = (message.getConversationType().getValue() + ":" + message.getTargetId()).hashCode();
        // On newer Android, posting without the runtime permission throws; the notification is
        // then dropped silently.
        try {
            manager.notify(id, builder.build());
        } catch (SecurityException e) {
            // The user has not granted posting notifications.
        }
    }

    /**
     * Title chain: the group or user name from the cache, and the app label when it is unknown or
     * empty.
     */
    private String title(Message message) {
        if (message.getConversationType() == Conversation.ConversationType.GROUP) {
            GroupInfo group = UserDataCacheManager.getInstance().getGroupInfoOnlyCacheNoPortrait(message.getTargetId());
            if (group != null && !TextUtils.isEmpty(group.getName())) {
                return group.getName();
            }
        } else {
            UserInfo user = UserDataCacheManager.getInstance().getUserInfo(message.getTargetId());
            if (user != null && !TextUtils.isEmpty(user.getName())) {
                return user.getName();
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private PendingIntent conversationIntent(Message message, String title) {
        Class<? extends Activity> activity = RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.ConversationActivity);
        if (activity == null) {
            return null;
        }
        Intent intent = new Intent(context, activity);
        // The type travels as its lower-case enum name, e.g. GROUP becomes "group".
        intent.putExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE,
                message.getConversationType().name().toLowerCase(Locale.US));
        intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, message.getTargetId());
        intent.putExtra(CommonConstant.ConversationConst.TITLE, title);
        // A new task is needed when starting from a non-activity context; CLEAR_TOP brings an open
        // conversation screen forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code from the target id keeps one PendingIntent per target, and
        // FLAG_UPDATE_CURRENT refreshes its extras; a null target uses 0.
        return PendingIntent.getActivity(context, message.getTargetId() == null ? 0 : message.getTargetId().hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private class LifecycleCounter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at 0, so a stop without a counted start cannot push the count negative and
            // hide later notifications.
            startedActivities = Math.max(0, startedActivities - 1);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
