/*
 * Tells whether the app holds every one of a set of Android runtime permissions, checking each
 * through ContextCompat and stopping at the first that is not granted.
 */
package io.rong.imkit.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Whether runtime permissions are granted. */
public class PermissionCheckUtil {

    private PermissionCheckUtil() {
    }

    /** Whether every permission is granted. */
    public static boolean checkPermissions(Context context, String[] permissions) {
        // A null context or array counts as not granted, while an empty array passes the loop and
        // returns true.
        if (context == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
