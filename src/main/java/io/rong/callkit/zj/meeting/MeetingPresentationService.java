/*
 * Runs screen sharing as a foreground service. onCreate creates a high-importance channel from
 * Android O and starts in the foreground, declaring media projection from Android Q.
 * onStartCommand reads a "meeting_action" extra and starts or stops the presentation through the
 * MeetingManager singleton, stopping itself on stop. On destruction the first-screen sharing flag
 * is cleared.
 */
package io.rong.callkit.zj.meeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;

import cn.rongcloud.BaseService;
import cn.rongcloud.common.application.MultiDexApp;

import io.rong.callkit.R;

public class MeetingPresentationService extends BaseService {

    private static String notificationContentTitle = "会议服务";
    private static final String notificationChannelId = "presentation_channel";
    /**
     * From Android O the notification is tied to the channel created in onCreate, which must exist
     * before startForeground uses it.
     */
    private Notification getNotification() {
        Notification.Builder localBuilder = new Notification.Builder(
                MultiDexApp.getContext())
                .setSmallIcon(R.drawable.main_logo)
                .setContentTitle(getString(R.string.rce_team_app_call_service));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            localBuilder.setChannelId(notificationChannelId);
        }
        return localBuilder.build();
    }

    private NotificationManager notificationManager;
    private String notificationName = "屏幕共享";
    @Override
    public void onCreate() {
        super.onCreate();

        // 获取NotificationManager实例
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not fail, so running this on each
        // onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, getString(R.string.qf_txt_screen_sharing),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }
        Notification notification = getNotification();
        // Android 10 (API level 29) 添加前台服务类型限制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // Declaring the media projection type is what lets this foreground service capture the
            // screen on Android Q and later.
            startForeground(foregroundNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }else {
            startForeground(foregroundNotificationId, notification);
        }
    }

    /**
     * Field initialisers run at construction, so the id is already 1 when onCreate reads it
     * although it is declared below.
     */
    private int foregroundNotificationId = 1;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action only returns, and the service keeps running.
        if (intent != null){
            String action = intent.getStringExtra("meeting_action");
            if (TextUtils.equals(action, "meeting_action_start_presentation")){
                MeetingManager.getInstance().sendPresentationScreen();
            }else if (TextUtils.equals(action, "meeting_action_stop_presentation")){
                MeetingManager.getInstance().stopPresentation();
                stopForeground(true);
                stopSelf();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // However the service ends, first-screen sharing is switched off as well.
        MeetingManager.getInstance().setMeShareScreen(false);
    }
}
