/*
 * Checks whether a push-related permission is on and, for one that is off, offers to open its
 * settings page. checkPermisson reads the state; checkAndShowDialog turns that state into exactly
 * one ResultCallback outcome, or into a dialog whose "去设置" button calls openNotificationSetting.
 * The callback may be null, in which case only the dialog and the settings page are shown.
 */
package com.brivario.pushperm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.brivario.pushperm.log.LLog;
import com.brivario.pushperm.perm.PermissionStatus;
import com.brivario.pushperm.perm.PermissionType;

/**
 * Checks the permissions push messages depend on and asks the user to turn on one that is off.
 * Notifications are read from the system; whether the app may start by itself has no public API,
 * so its state is NO_SUPPORT.
 */
public class RongPushPremissionsCheckHelper {

    private static final String TAG = "RongPushPremissionsCheckHelper";

    private RongPushPremissionsCheckHelper() {
    }

    public static PermissionStatus checkPermisson(Context context, PermissionType type) {
        // Missing input is reported as not checkable rather than throwing.
        if (context == null || type == null) {
            return PermissionStatus.NO_SUPPORT;
        }
        switch (type) {
            case PERM_NOTIFICATION:
                boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                LLog.d(TAG, "notification enabled: " + enabled);
                return enabled ? PermissionStatus.OPENED : PermissionStatus.CLOSED;
            // Auto-start and any later enum constant fall through to NO_SUPPORT, since no system
            // call reads them here.
            case PERM_AUTO_START:
            default:
                return PermissionStatus.NO_SUPPORT;
        }
    }

    /**
     * Reports a granted permission at once. For one that is off, asks the user (unless the caller
     * shows its own prompt) and opens its settings page when the user agrees.
     */
    public static void checkAndShowDialog(Activity activity, PermissionType type, ResultCallback callback) {
        // type must be non-null: getValue runs before checkPermisson could turn null into
        // NO_SUPPORT.
        String value = type.getValue();
        PermissionStatus status = checkPermisson(activity, type);
        if (status == PermissionStatus.OPENED) {
            if (callback != null) {
                callback.onAreadlyOpened(value);
            }
            return;
        }
        if (status == PermissionStatus.NO_SUPPORT) {
            if (callback != null) {
                callback.onFailed(value, ResultCallback.FailedType.NO_SUPPORT);
            }
            return;
        }
        // A caller that returns true takes over the prompt, and no further callback follows from
        // here.
        if (callback != null && callback.onBeforeShowDialog(value)) {
            return;
        }
        // A finishing activity cannot host the dialog, so this returns without any callback.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("通知权限未开启")
                .setMessage("开启通知后才能及时收到新消息，是否前往设置开启？")
                .setPositiveButton("去设置", (dialog, which) -> {
                    dialog.dismiss();
                    // onGoToSetting fires only once startActivity has succeeded; cancelling the
                    // dialog reports nothing.
                    if (openNotificationSetting(activity)) {
                        if (callback != null) {
                            callback.onGoToSetting(value);
                        }
                    } else if (callback != null) {
                        callback.onFailed(value, ResultCallback.FailedType.OPEN_SETTING_FAILED);
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private static boolean openNotificationSetting(Activity activity) {
        Intent intent;
        // Android 8.0 and later have a per-app notification page keyed by package name; older
        // versions get the app's details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            LLog.e(TAG, "open notification setting failed: " + e.getMessage());
            return false;
        }
    }
}
