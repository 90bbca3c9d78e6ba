/*
 * Wraps the AndroidX compat helpers for checking and requesting runtime permissions.
 */
package cn.rongcloud.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 权限检查
 */
public class PermissionChecker {

    /**
     * 检查应用是否拥有指定权限
     */
    public static boolean checkSelfPermission(Context context, String... permissions) {
        boolean hasAllPermissions = true;
        for (String permission : permissions) {
            // The check stops at the first permission not granted and uses the application
            // context. With no permissions passed, the loop never runs and the result is true.
            if(ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                hasAllPermissions = false;
                break;
            }
        }
        return hasAllPermissions;
    }

    /**
     * 权限请求
     */
    public static void requestPermissions(Activity activity, final String[] requestPermissions, final int requestCode) {
        // The result arrives later in the activity's onRequestPermissionsResult, carrying the same
        // requestCode.
        ActivityCompat.requestPermissions(activity, requestPermissions, requestCode);
    }

}
