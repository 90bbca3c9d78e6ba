/*
 * Decides whether the app counts as in the background. It asks the activity service for the
 * running processes and checks the importance of the one whose name equals the app's package.
 */
package io.rong.imkit.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/** The app's state on the phone. */
public class SystemUtils {

    private SystemUtils() {
    }

    /** Whether none of the app's screens is in front. */
    public static boolean isInBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no activity service or no process list, the app is treated as being in the
        // background.
        if (manager == null) {
            return true;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                // Only the first matching process decides, and any importance other than
                // foreground counts as background.
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }
}
