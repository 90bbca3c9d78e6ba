/*
 * Checks Android runtime permissions, asks the system for the missing ones, and after a refusal
 * builds a readable list of what was refused and offers the app's settings page.
 * requestPermissions filters the permissions through missing() and returns true at once when none
 * are missing. Otherwise the answer arrives later in the activity's onRequestPermissionsResult
 * under the request code. There a caller can pass the permissions and grant results to
 * getNotGrantedPermissionMsg and show that text with showRequestPermissionFailedAlter.
 */
package io.rong.imkit.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.rong.imkit.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Checks and asks for Android runtime permissions, and tells the user when some were refused. */
public class PermissionCheckUtil {

    /** The request code used when the caller names none. */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 100;

    private PermissionCheckUtil() {
    }

    /** Whether every permission is granted. */
    public static boolean checkPermissions(Context context, String[] permissions) {
        // A null context or a null array counts as not granted. An empty array counts as all
        // granted, since the loop finds nothing refused.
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

    /** True when all are granted already; otherwise asks for the missing ones and returns false. */
    public static boolean requestPermissions(Activity activity, String[] permissions) {
        return requestPermissions(activity, permissions, REQUEST_CODE_ASK_PERMISSIONS);
    }

    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Only the permissions still missing go into the request.
        List<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        // False only means a request is under way; the outcome comes in the activity's result
        // callback under requestCode.
        return false;
    }

    /** The names of the permissions refused in an answer, joined with "、". */
    public static String getNotGrantedPermissionMsg(Context context, String[] permissions, int[] grantResults) {
        // A LinkedHashSet keeps the first-seen order and drops repeats. This matters because
        // refused permissions of one group share the group's label, so two location permissions
        // give one name.
        Set<String> names = new LinkedHashSet<>();
        // The loop stops at the shorter array, so arrays of different lengths don't throw.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                names.add(label(context, permissions[i]));
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            if (builder.length() > 0) {
                // For example, refused camera and microphone permissions give "Camera、Microphone",
                // in the device's language.
                builder.append('、');
            }
            builder.append(name);
        }
        return builder.toString();
    }

    /** Tells which permissions are missing and offers the app's system settings to grant them. */
    public static void showRequestPermissionFailedAlter(final Context context, String content) {
        // The content string fills the format argument of rc_permission_request_failed. The
        // negative button only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.rc_permission_request_failed, content))
                .setPositiveButton(R.string.rc_go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        // NEW_TASK lets the settings page start from a context that is not an
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.rc_cancel, null)
                .show();
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        if (permissions == null) {
            return missing;
        }
        for (String permission : permissions) {
            // With a null context, every permission counts as missing and is requested.
            if (context == null
                    || ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private static String label(Context context, String permission) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            // The group's label is preferred, so related permissions read the same. With no group,
            // or an empty group label, the permission's own label is used.
            if (info.group != null) {
                CharSequence group = packageManager.getPermissionGroupInfo(info.group, 0).loadLabel(packageManager);
                if (group != null && group.length() > 0) {
                    return group.toString();
                }
            }
            return info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the permission or its group lands here. The name after the last
            // dot is used: "android.permission.CAMERA" gives "CAMERA", and a name without a dot
            // stays whole.
            return permission.substring(permission.lastIndexOf('.') + 1);
        }
    }
}
