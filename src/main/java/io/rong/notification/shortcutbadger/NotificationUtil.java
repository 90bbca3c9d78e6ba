/*
 * Fetches the system NotificationManager once and caches it in a static field. On Android O or
 * later it also registers a notification channel, then returns the cached manager.
 */
package io.rong.notification.shortcutbadger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NotificationUtil {

    private static NotificationManager notificationManager;
    private static final int NOTIFICATION_MUSIC_ID = 10000;

    public static NotificationManager initNotificationManager(
            Context context, String channelId, String channelName, int importance) {

        // Only the first call's context supplies the manager. Later calls reuse the cached
        // instance whatever context they pass.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // 创建通知渠道
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel(context, channelId, channelName, importance);
        }
        return notificationManager;
    }

    /** 创建通知渠道 */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(
            Context context, String channelId, String channelName, int importance) {
        // Depends on notificationManager having been set by initNotificationManager, which always
        // runs before this.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        notificationManager.createNotificationChannel(channel);
    }
}
