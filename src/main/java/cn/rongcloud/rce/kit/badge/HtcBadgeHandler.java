/*
 * Sets the launcher icon's unread count by broadcasting SET_NOTIFICATION with the count and the
 * launch activity's component, flattened to its short string form.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The launcher reads the count from a broadcast naming the package and its launch activity.
 */
public class HtcBadgeHandler implements IBadgeHandler {
    private final Context context;

    HtcBadgeHandler(Context context) {
        this.context = context;
    }

    @Override
    public void updateBadgeCount(int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the package has no launch intent or that intent has no component, there is nothing to
        // name, so no broadcast is sent.
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return;
        }
        Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        intent.putExtra("com.htc.launcher.extra.COMPONENT", component.flattenToShortString());
        intent.putExtra("com.htc.launcher.extra.COUNT", count);
        context.sendBroadcast(intent);
    }
}
