/*
 * Shows toasts on the UI thread through ThreadManager and keeps only a weak handle to the latest
 * one, so each new message cancels the previous toast if it is still alive. init must run first,
 * because the resource-id overloads and every Toast.makeText call read the static context.
 * Resource ids are turned into strings on the caller's thread, and then all four public methods
 * pass the text to toastShort with a short or long duration.
 */
package cn.rongcloud.common.util;

import android.content.Context;
import android.widget.Toast;

import cn.rongcloud.common.manager.ThreadManager;

import java.lang.ref.WeakReference;

/**
 * 吐司Util
 */
public class ToastUtil {
    /**
     * A weak reference lets a finished toast be garbage-collected; a null referent just means
     * there is nothing left to cancel.
     */
    private static WeakReference<Toast> toastWeakReference;
    private static Context context;
    private static Toast lastToast;

    /**
     * Must be called before any showToast variant, since a null context makes getResources throw a
     * NullPointerException on the caller's thread.
     */
    public static void init(Context ctx) {
        context = ctx;
    }

    public static void showToast(int resId) {
        String str = context.getResources().getString(resId);
        showToast(str);
    }

    public static void showToast(String msg) {
        toastShort(msg, Toast.LENGTH_SHORT);
    }

    public static void showToastLong(int resId) {
        String str = context.getResources().getString(resId);
        showToastLong(str);
    }

    public static void showToastLong(String msg) {
        toastShort(msg, Toast.LENGTH_LONG);
    }

    /**
     * The duration argument sets the display length for both LENGTH_SHORT and LENGTH_LONG callers;
     * the whole body runs on the UI thread because toasts are created and shown there.
     */
    private static void toastShort(final String message, final int duration) {
        ThreadManager.getInstance()
                .runOnUIThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Null or empty messages are dropped without showing anything or
                                // touching the cached toast.
                                if (message != null && !message.isEmpty()) {
                                    if (toastWeakReference == null) {
                                        Toast toast = Toast.makeText(context, message, duration);
                                        toast.setDuration(duration);
                                        toast.show();
                                        toastWeakReference = new WeakReference<>(toast);
                                        return;
                                    }
                                    Toast toast = toastWeakReference.get();
                                    if (toast == null) {
                                        Toast newToast =
                                                Toast.makeText(context, message, duration);
                                        newToast.setDuration(duration);
                                        newToast.show();
                                        toastWeakReference = new WeakReference<>(newToast);
                                    } else {
                                        // Cancelling the previous toast first stops messages from
                                        // queuing one after another, so only the latest text stays
                                        // on screen.
                                        toast.cancel();
                                        Toast newToast =
                                                Toast.makeText(context, message, duration);
                                        newToast.setDuration(duration);
                                        newToast.show();
                                        toastWeakReference = new WeakReference<>(newToast);
                                    }
                                }
                            }
                        });
    }
}
