/*
 * Keeps the launcher unread badge in step with the app and stores the last count in private
 * preferences. init must run first: it opens the preferences and picks a manufacturer-specific
 * handler from Build.MANUFACTURER, leaving none on other devices. updateBadgeCount forwards to
 * that handler if there is one and stores the count. updatePushMessageCount adds one to the stored
 * count and pushes the result.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.rong.common.RLog;

public class BadgeHandler implements IBadgeHandler {
    private static final String TAG = "BadgeHandler";

    public static final String TOTAL_UNREAD_COUNT = "total_unread_count";
    public static final String UNREAD_COUNT = "unread_count";

    /**
     * Static state set only by init; until then every update does nothing, and calling init again
     * replaces it.
     */
    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;
    private static IBadgeHandler badgeHandler;

    private static class SingletonHolder {
        static BadgeHandler INSTANCE = new BadgeHandler();
    }

    private BadgeHandler() {
    }

    public static BadgeHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static void init(Context context) {
        sp = context.getSharedPreferences(TOTAL_UNREAD_COUNT, Context.MODE_PRIVATE);
        editor = sp.edit();
        RLog.d(TAG, "Build.MANUFACTURER: " + Build.MANUFACTURER);
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            badgeHandler = new HuaweiBadgeHandler(context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            badgeHandler = new VivoBadgeHandler(context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            badgeHandler = new SamsungBadgeHandler(context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
            badgeHandler = new HtcBadgeHandler(context);
        }
    }

    @Override
    public void updateBadgeCount(int count) {
        if (badgeHandler != null) {
            RLog.d(TAG, "updateBadgeCount " + count);
            badgeHandler.updateBadgeCount(count);
        }
        if (editor != null) {
            editor.putInt(UNREAD_COUNT, count);
            editor.commit();
        }
    }

    public void updatePushMessageCount() {
        if (editor != null) {
            // Counts up from the last stored value, so a stored 4 becomes 5 and the badge shows 5;
            // with nothing stored it starts from 0 and yields 1.
            int count = sp.getInt(UNREAD_COUNT, 0) + 1;
            editor.putInt(UNREAD_COUNT, count);
            editor.commit();
            updateBadgeCount(count);
        }
    }
}
