/*
 * Builds the prompt that asks the user to grant the floating-window permission. The application's
 * display label is put into the message text, and the settings and close buttons are handed to the
 * caller's listener.
 */
package io.rong.callkit.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import cn.rongcloud.widget.PromptDialog;

import io.rong.callkit.R;

public class CallDialogUtils {

    /**
     * 显示 授予悬浮窗权限的提示弹框
     */
    public static PromptDialog showOverlayPermissionDialog(Context context, PromptDialog.OnPromptButtonClickedListener listener) {
        // The title is empty. The message is the resource format with the app label substituted.
        // If the label lookup fails, String.format writes "null" in its place.
        PromptDialog dialog = PromptDialog.newInstance(context, "", String.format(context.getResources().getString(R.string.comm_allow_float_window_permission), getApplicationName(context)), context.getString(R.string.comm_me_setting), context.getString(R.string.comm_close)).setPromptButtonClickedListener(listener);
        // A non-cancelable dialog ignores back and outside taps, so it closes only through its
        // buttons.
        dialog.setCancelable(false);
        dialog.setPositiveTextColor(ContextCompat.getColor(context, R.color.rce_login_blue));
        dialog.setNegativeTextColor(ContextCompat.getColor(context, R.color.rce_change_text_gray));
        return dialog;
    }

    /*** 获取应用程序名称 */
    private static String getApplicationName(Context context) {
        try {
            PackageManager packageManager;
            ApplicationInfo applicationInfo;
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            // getApplicationLabel returns a CharSequence, so the result is cast to String here.
            return (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package is not found.
        return null;
    }

}
