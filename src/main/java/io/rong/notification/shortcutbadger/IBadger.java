package io.rong.notification.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/** A launcher-specific way of showing the unread count on the app icon. */
public interface IBadger {
    void executeBadge(Context context, ComponentName componentName, int badgeCount);

    /** The launcher packages this badger works with. */
    List<String> getSupportLaunchers();
}
