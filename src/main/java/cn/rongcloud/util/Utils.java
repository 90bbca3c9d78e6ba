/*
 * Static helpers for showing and hiding the keyboard through InputMethodManager, checking
 * connectivity through ConnectivityManager, building a time-salted MD5 id, ignoring repeated
 * clicks and checking whether an Intent can be resolved. The only shared state is the static
 * lastClickTime, read and written by isFastDoubleClick, so every caller in the process shares one
 * debounce window whichever view was tapped.
 */
package cn.rongcloud.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.security.MessageDigest;
import java.util.List;

/**
 * 各业务模块共用的小工具：软键盘、网络状态、防重复点击等。
 */
public class Utils {

    private static final long FAST_CLICK_INTERVAL = 800;
    private static long lastClickTime;

    /**
     * 关闭软键盘；view 为空或未挂载时使用 Activity 窗口的 token。
     */
    public static void closeKeyBoard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        IBinder token;
        // A view that is not attached has no window token, so the decor view's token is used
        // instead; when there is neither, nothing can be hidden and the method returns.
        if (view != null && view.getWindowToken() != null) {
            token = view.getWindowToken();
        } else {
            Window window = activity.getWindow();
            if (window == null || window.peekDecorView() == null) {
                return;
            }
            token = window.peekDecorView().getWindowToken();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    public static void showKeyBoard(Activity activity, EditText editText) {
        if (activity == null || editText == null) {
            return;
        }
        // Focus comes first, because showSoftInput targets a view that must hold focus to receive
        // input.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * 当前是否有已连接的网络。
     */
    public static boolean isNetWorkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetWorkAvailable(context);
    }

    /**
     * 以当前时间加上列表内容做 MD5，输出去掉填充的 URL 安全 Base64（22 个字符）；
     * 出错时返回当前毫秒时间戳。
     */
    public static String shortMD5(List<String> list) {
        // The timestamp is both the fallback result and the prefix of the hashed text, so the same
        // list hashed in different milliseconds gives different ids.
        String result = String.valueOf(System.currentTimeMillis());
        try {
            StringBuilder builder = new StringBuilder(result);
            if (list != null) {
                for (String s : list) {
                    builder.append(s);
                }
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(builder.toString().getBytes("UTF-8"));
            // 16 digest bytes encode to 24 Base64 chars, two of them '=' padding; NO_PADDING drops
            // those to leave 22, and URL_SAFE uses '-' and '_' in place of '+' and '/'.
            result = Base64.encodeToString(digest.digest(), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 距上次被接受的点击不足 800ms 时返回 true（本次点击被忽略）。
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long duration = time - lastClickTime;
        // A duration of 0 or less (same millisecond, or a clock moved back) counts as accepted.
        // Example: last accepted 1000 and now 1500 gives 500, which is rejected; now 1900 gives
        // 900, which is accepted and stored.
        if (duration > 0 && duration < FAST_CLICK_INTERVAL) {
            return true;
        }
        // Rejected clicks leave lastClickTime as it was, so taps 500 ms apart alternate between
        // accepted and rejected.
        lastClickTime = time;
        return false;
    }

    /**
     * 是否有可以处理该 Intent 的 Activity。
     */
    public static boolean checkIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        // An empty list means startActivity with this intent would find no target.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
