/*
 * Stands in for the IM client SDK's push part (not served): raises and clears the app's message notifications
 * on this device, and takes the push event listener.
 */
package io.rong.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.concurrent.atomic.AtomicInteger;

public class RongPushClient {

    private static final String CHANNEL_ID = "rc_notification_id";
    private static final AtomicInteger NEXT_NOTIFICATION_ID = new AtomicInteger(1000);

    private RongPushClient() {
    }

    /** The conversation types as the push part numbers them (the same numbers as the IM client's). */
    public enum ConversationType {
        NONE(0), PRIVATE(1), DISCUSSION(2), GROUP(3), CHATROOM(4), CUSTOMER_SERVICE(5), SYSTEM(6),
        APP_PUBLIC_SERVICE(7), PUBLIC_SERVICE(8), PUSH_SERVICE(9), ENCRYPTED(11);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ConversationType setValue(int value) {
            for (ConversationType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return PRIVATE;
        }
    }

    public static void setPushEventListener(PushEventListener listener) {
        PushManager.getInstance().setPushEventListener(listener);
    }

    /**
     * Shows the message as a notification. A tap broadcasts it (PushMessageReceiver.ACTION_CLICKED) to the app's
     * push receiver after the push event listener has had it.
     */
    public static void sendNotification(Context context, PushNotificationMessage message) {
        PushManager manager = PushManager.getInstance();
        manager.remember(context);
        PushEventListener listener = manager.getPushEventListener();
        if (listener != null && listener.preNotificationMessageArrived(context, PushType.RONG, message)) {
            return;
        }
        int id = NEXT_NOTIFICATION_ID.incrementAndGet();
        message.setNotificationId(String.valueOf(id));
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notifications.getNotificationChannel(CHANNEL_ID) == null) {
                notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        NotificationManager.IMPORTANCE_HIGH));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        String title = !TextUtils.isEmpty(message.getPushTitle()) ? message.getPushTitle()
                : !TextUtils.isEmpty(message.getTargetUserName()) ? message.getTargetUserName()
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        Intent click = new Intent(PushMessageReceiver.ACTION_CLICKED).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message)
                .putExtra(PushMessageReceiver.EXTRA_PUSH_TYPE, PushType.RONG.name());
        PendingIntent pending = PendingIntent.getBroadcast(context, id, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                : android.R.drawable.stat_notify_chat;
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(message.getPushContent())
                .setAutoCancel(true).setContentIntent(pending).setWhen(message.getReceivedTime() > 0
                        ? message.getReceivedTime() : System.currentTimeMillis());
        notifications.notify(id, builder.build());
        if (listener != null) {
            listener.afterNotificationMessageArrived(context, PushType.RONG, message);
        }
    }

    public static void clearAllNotifications(Context context) {
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
    }

    public static void clearNotificationById(Context context, int notificationId) {
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancel(notificationId);
    }
}
