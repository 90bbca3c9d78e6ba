package cn.rongcloud.web.image.down;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime permissions: checks them, asks for the missing ones, and tells the user which were denied
 * with a way to the app's settings page.
 */
public class PermissionCheckUtil {

    /** Request code used when the caller gives none. */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 100;

    private PermissionCheckUtil() {
    }

    /** Whether every permission is granted (true for none). */
    public static boolean checkPermissions(Context context, String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean requestPermissions(Activity activity, String[] permissions) {
        return requestPermissions(activity, permissions, REQUEST_CODE_ASK_PERMISSIONS);
    }

    /**
     * True when every permission is already granted; otherwise asks for the missing ones (the
     * answer comes to the activity's onRequestPermissionsResult) and returns false.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (activity == null) {
            return false;
        }
        String[] missing = notGranted(activity, permissions);
        if (missing.length == 0) {
            return true;
        }
        activity.requestPermissions(missing, requestCode);
        return false;
    }

    public static boolean requestPermissions(Fragment fragment, String[] permissions) {
        return requestPermissions(fragment, permissions, REQUEST_CODE_ASK_PERMISSIONS);
    }

    /** As for an activity; the answer comes to the fragment's onRequestPermissionsResult. */
    public static boolean requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        if (fragment == null || fragment.getContext() == null) {
            return false;
        }
        String[] missing = notGranted(fragment.getContext(), permissions);
        if (missing.length == 0) {
            return true;
        }
        fragment.requestPermissions(missing, requestCode);
        return false;
    }

    /** The labels of the denied permissions of a request's answer, joined with "、"; "" for none. */
    public static String getNotGrantedPermissionMsg(Context context, String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null) {
            return "";
        }
        Set<String> labels = new LinkedHashSet<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                labels.add(permissionLabel(context, permissions[i]));
            }
        }
        return TextUtils.join("、", labels);
    }

    /** Tells the user which permissions of the answer were denied (nothing when all were granted). */
    public static void showRequestPermissionFailedAlter(Context context, String[] permissions, int[] grantResults) {
        String message = getNotGrantedPermissionMsg(context, permissions, grantResults);
        if (!TextUtils.isEmpty(message)) {
            showRequestPermissionFailedAlter(context, message);
        }
    }

    /**
     * A dialog naming the denied permissions, with a button to the app's settings page where they
     * can be granted.
     */
    public static void showRequestPermissionFailedAlter(Context context, String permissionMsg) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("权限未开启")
                .setMessage("需要开启以下权限才能使用该功能：" + permissionMsg + "。请在设置中开启。")
                .setPositiveButton("去设置", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", context.getPackageName(), null));
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private static String[] notGranted(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }

    /** The system's label of a permission, or of its group; its name when it has neither. */
    private static String permissionLabel(Context context, String permission) {
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                CharSequence label = info.loadLabel(pm);
                if (!TextUtils.isEmpty(label) && !permission.contentEquals(label)) {
                    return label.toString();
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // unknown permission: its name is shown
            }
        }
        int dot = permission.lastIndexOf('.');
        return dot >= 0 ? permission.substring(dot + 1) : permission;
    }
}
