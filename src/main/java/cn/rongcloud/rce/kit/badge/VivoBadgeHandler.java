/*
 * Sets the launcher icon's unread count by broadcasting CHANGE_APPLICATION_NOTIFICATION_NUM with
 * the launch activity's package and class name and the count as notificationNum.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The launcher reads the count from a broadcast naming the package and its launch activity.
 */
public class VivoBadgeHandler implements IBadgeHandler {
    private final Context context;

    VivoBadgeHandler(Context context) {
        this.context = context;
    }

    @Override
    public void updateBadgeCount(int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Returns without broadcasting when the package has no launch activity, since the
        // broadcast must name one.
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return;
        }
        Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", component.getPackageName());
        intent.putExtra("className", component.getClassName());
        intent.putExtra("notificationNum", count);
        context.sendBroadcast(intent);
    }
}
