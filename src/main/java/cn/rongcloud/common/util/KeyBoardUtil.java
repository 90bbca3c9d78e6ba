/*
 * Static helpers for the soft keyboard, plus a click throttle keyed by string. The throttle's map
 * and keyOfThisTap are guarded by the class monitor, which both the static synchronized method and
 * the posted reset take.
 */
package cn.rongcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * 软键盘的显示与关闭，以及按 key 区分的防重复点击。
 */
public class KeyBoardUtil {

    private static final String DEFAULT_CLICK_KEY = "Default";
    private static final long FAST_CLICK_INTERVAL = 800;
    private static final String SP_KEYBOARD = "soft_keyboard";
    private static final String KEY_KEYBOARD_HEIGHT = "soft_keyboard_height";
    /**
     * Holds the time of the last accepted click per key; blocked clicks never update it.
     */
    private static final Map<String, Long> lastClickTimes = new HashMap<>();
    /** The key a tap was just let through for, until its thread's next message: the same tap checked again. */
    private static String keyOfThisTap;

    /**
     * 关闭软键盘；view 为空或未挂载时使用 Activity 窗口的 token。
     */
    public static void closeKeyBoard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        IBinder token;
        // A view not attached to a window has a null token, so the code falls back to the decor
        // view; peekDecorView does not create one if it is absent.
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
        // Focus comes first, since the input method shows for the focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * 记录最近一次弹出的软键盘高度（px）。
     */
    public static void saveSoftKeyboardHeightToLocal(Context context, int height) {
        if (context == null || height <= 0) {
            return;
        }
        // apply writes asynchronously; a later height replaces this one.
        context.getSharedPreferences(SP_KEYBOARD, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_KEYBOARD_HEIGHT, height)
                .apply();
    }

    public static boolean isFastDoubleClick() {
        return isFastDoubleClick(DEFAULT_CLICK_KEY);
    }

    /**
     * 同一 key 距上次被接受的点击不足 800ms 时返回 true；被拦截的点击不刷新时间。
     * 同一次点击里再查同一 key（菜单行与其监听各查一次）不算重复。
     */
    public static synchronized boolean isFastDoubleClick(String key) {
        if (key.equals(keyOfThisTap)) {
            return false;
        }
        Long last = lastClickTimes.get(key);
        long time = System.currentTimeMillis();
        // With no earlier click, last is 0 and the duration equals the current time, so the click
        // passes. Example: a click accepted at 1000 ms, then another at 1500 gives 500 < 800, so
        // it is blocked and the time is kept; one at 1900 gives 900 and is accepted.
        long duration = time - (last == null ? 0L : last);
        // A zero or negative duration (the clock moved back) is accepted and resets the time.
        if (duration > 0 && duration < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTimes.put(key, time);
        // On a thread without a looper, nothing would clear the mark, so it is not set there.
        if (Looper.myLooper() != null) {
            keyOfThisTap = key;
            new Handler(Looper.myLooper()).post(() -> {
                synchronized (KeyBoardUtil.class) {
                    keyOfThisTap = null;
                }
            });
        }
        return false;
    }
}
