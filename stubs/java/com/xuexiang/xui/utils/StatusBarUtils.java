// Stand-in for XUI's com.xuexiang.xui.utils.StatusBarUtils: dark status bar icons on a light status bar.
package com.xuexiang.xui.utils;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;

public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /**
     * Switches the status bar icons to dark, for a light status bar. Returns false when the activity has no window.
     */
    public static boolean setStatusBarLightMode(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return false;
        }
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
        return true;
    }
}
