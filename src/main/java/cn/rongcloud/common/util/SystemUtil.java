/*
 * Helpers for Android system state: whether a Context or Fragment can still be used for UI,
 * network connectivity, clipboard copy, a short vibration, and whether the app's process is in the
 * foreground. Each method that takes a Context returns a fixed answer or does nothing for null,
 * rather than throwing.
 */
package cn.rongcloud.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * 系统相关的判断与操作：Context 有效性、网络、剪贴板、震动、前后台。
 */
public class SystemUtil {

    private static final long VIBRATE_MILLIS = 50;

    /**
     * Context 是否还能用于界面操作：所属 Activity 未结束、未销毁。非 Activity 的 Context 视为有效。
     */
    public static boolean checkContextValid(Context context) {
        if (context == null) {
            return false;
        }
        // Unwraps ContextWrappers down to an Activity; an application or service context has none
        // and counts as valid.
        Activity activity = findActivity(context);
        if (activity == null) {
            return true;
        }
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Fragment 已添加、未移除，且宿主 Activity 仍有效。
     */
    public static boolean checkFragmentValid(Fragment fragment) {
        if (fragment == null || !fragment.isAdded() || fragment.isRemoving() || fragment.isDetached()) {
            return false;
        }
        // A fragment with no activity passes null here, which counts as invalid.
        return checkContextValid(fragment.getActivity());
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null; a network that exists but is not connected also counts as
        // not connected.
        return info != null && info.isConnected();
    }

    public static void copyTextToClipboard(Context context, String text) {
        if (context == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip has no label, and null text is copied as an empty string.
            cm.setPrimaryClip(ClipData.newPlainText(null, text == null ? "" : text));
        }
    }

    /**
     * 短震一次。
     */
    public static void startVibrate(Context context) {
        if (context == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator return early.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // VibrationEffect exists from API 26; older releases use the millisecond overload with the
        // same 50 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_MILLIS);
        }
    }

    /**
     * 本进程不在前台（没有处于前台重要性的进程记录）时返回 true。
     */
    public static boolean isInBackground(Context context) {
        if (context == null) {
            return true;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return true;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named after the package is checked; any importance other than
            // foreground, such as visible, counts as background, and no matching process also
            // counts as background.
            if (packageName.equals(process.processName)) {
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }

    private static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            // Stops when a wrapper returns itself as its base, so the loop cannot spin forever; a
            // null base ends the loop because null is not a ContextWrapper.
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                break;
            }
            current = base;
        }
        return null;
    }
}
