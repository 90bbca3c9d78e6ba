/*
 * Sets the launcher icon's unread count by broadcasting BADGE_COUNT_UPDATE with the count and with
 * the launch activity's package and class name as separate extras.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The launcher reads the count from a broadcast naming the package and its launch activity.
 */
public class SamsungBadgeHandler implements IBadgeHandler {
    private final Context context;

    SamsungBadgeHandler(Context context) {
        this.context = context;
    }

    @Override
    public void updateBadgeCount(int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app without a resolvable launch activity gets no badge, because the method returns
        // before building the broadcast.
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
