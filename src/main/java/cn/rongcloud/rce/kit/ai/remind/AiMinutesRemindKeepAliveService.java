/*
 * Keeps the app running as a foreground service while reminders are pending. start launches it, in
 * foreground form on Android 8 and later. onCreate posts the ongoing notification, and
 * onStartCommand starts a main-thread loop that asks AiMinutesRemindManager to check its pool
 * every 30 seconds. When the manager reports no more poll targets, the loop ends and the service
 * stops itself; stop and onDestroy also cancel it. The ticking flag keeps repeated starts from
 * running more than one loop.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 保活服务：会前提醒窗口内有未提醒的会议时以前台服务运行，定时让 AiMinutesRemindManager
 * 检查一次提醒池，使 App 在后台时也能按时提醒；窗口内不再有会议时自行停止。
 */
public class AiMinutesRemindKeepAliveService extends Service {

    private static final String TAG = "AiMinutesKeepAlive";
    private static final String CHANNEL_ID = "ai_minutes_remind_keep_alive_channel";
    private static final int NOTIFICATION_ID = 33279;
    /**
     * 轮询间隔：30 秒一次，远小于 3 分钟的提前提醒量。
     */
    private static final long TICK_INTERVAL_MS = 30 * 1000L;

    /**
     * Bound to the main looper, so every tick and the manager calls it makes run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a tick is posted or running, so repeated onStartCommand calls do not start a
     * second loop.
     */
    private boolean ticking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            AiMinutesRemindManager manager = AiMinutesRemindManager.getInstance();
            manager.tickRemindPoolFromService();
            // The loop reschedules itself only while targets remain. Otherwise the flag is cleared
            // before stopSelf, so a later start begins a fresh loop.
            if (manager.hasPollTargets()) {
                handler.postDelayed(this, TICK_INTERVAL_MS);
            } else {
                ticking = false;
                stopSelf();
            }
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, AiMinutesRemindKeepAliveService.class);
        try {
            // On Android 8 and later, a service started from the background must be started as
            // foreground and must call startForeground soon after; onCreate does that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            // A start refused in the background leaves the alarm-driven reminders in place.
            Log.w(TAG, "start keep-alive service failed: " + e.getMessage());
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AiMinutesRemindKeepAliveService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = buildNotification();
        // From API 34, startForeground needs a foreground service type, and data sync is the one
        // passed here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!ticking) {
            ticking = true;
            handler.post(tick);
        }
        // Not sticky: if the process is killed the system does not recreate the service, and only
        // a new start call brings it back.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        // Notification channels exist only from Android 8. Creating the same channel id again on a
        // later start does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(cn.rongcloud.common.R.string.rce_ai_minutes_remind_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        // Uses the app's own notification_small_icon drawable when there is one. getIdentifier
        // returns 0 when it is missing, and the app icon is used instead.
        int smallIconRes = getResources().getIdentifier("notification_small_icon", "drawable", getPackageName());
        if (smallIconRes <= 0) {
            smallIconRes = getApplicationInfo().icon;
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(smallIconRes)
                .setContentTitle(getString(cn.rongcloud.common.R.string.rce_ai_minutes_remind_title))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Drops a pending tick so no pool check runs after the service is gone; the flag is
        // cleared for the same reason.
        handler.removeCallbacks(tick);
        ticking = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding always returns null.
        return null;
    }
}
