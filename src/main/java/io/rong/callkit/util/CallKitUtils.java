package io.rong.callkit.util;

import android.os.SystemClock;

/**
 * Small helpers of the call screens.
 */
public class CallKitUtils {

    private static final long DOUBLE_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * True when this click follows the last accepted one within 500 ms, so the repeat can be
     * ignored; otherwise the click is accepted.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
