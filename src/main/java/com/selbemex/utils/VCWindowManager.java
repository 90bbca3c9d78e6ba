/*
 * Keeps two overlay windows in static, app-wide state: a floating button that stays until removed,
 * and a short-lived toast. Both go through one cached WindowManager. Their overlay type depends on
 * SDK level (application overlay from O, system alert before). Their flags make them non-focusable
 * and non-touch-modal, so touches outside them pass to windows below. createFloatButton adds the
 * button at most once until removeFloatButton clears it. showMyToast adds the toast and schedules
 * its removal 2 s later on the main looper. removeFloatButton tears down both windows. A global
 * click listener is also stored here for other code to set and read.
 */
package com.selbemex.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.selbemex.R;
import com.selbemex.widget.FloatButtonView;
import com.selbemex.widget.ToastView;

public class VCWindowManager {
    /**
     * Taken from the first context passed to any method and kept, so later contexts are ignored
     * for window operations.
     */
    private static WindowManager mWindowManager;
    private static FloatButtonView floatButton;
    private static WindowManager.LayoutParams floatButtonParams;
    private static ToastView toastView;
    private static WindowManager.LayoutParams toastParams;
    private static OnClickListener onClickListener;
    /**
     * Bound to the main looper, so the delayed toast removal runs on the UI thread whatever thread
     * called showMyToast.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 创建悬浮窗。
     *
     * @param context 必须为应用程序的Context.
     */
    public static void createFloatButton(Context context, Class<?> cls, boolean showButton) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // While a button is showing, further calls do nothing; their cls and showButton values are
        // ignored.
        if (floatButton == null) {
            floatButton = new FloatButtonView(context, cls, showButton);
            // These params outlive removeFloatButton, so a recreated button reuses the same object
            // and its x and y instead of resetting them.
            if (floatButtonParams == null) {
                floatButtonParams = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    floatButtonParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    floatButtonParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                floatButtonParams.format = PixelFormat.RGBA_8888;
                floatButtonParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                floatButtonParams.gravity = Gravity.LEFT | Gravity.TOP;
                floatButtonParams.windowAnimations = R.style.anim_toast;

                // Starts at x equal to the screen width and y 300 px above the longer screen side,
                // e.g. 1080x1920 gives x 1080, y 1620, and 1920x1080 gives x 1920, y 1620.
                floatButtonParams.x = screenWidth;
                floatButtonParams.y = screenWidth > screenHeight ? screenWidth - 300 : screenHeight - 300;
            }
            // Size is set on every creation from the view's static dimensions, unlike the rest of
            // the params, which are set only once.
            floatButtonParams.width = FloatButtonView.viewWidth;
            floatButtonParams.height = FloatButtonView.viewHeight;
            floatButton.setParams(floatButtonParams);
            windowManager.addView(floatButton, floatButtonParams);
        }
    }

    /**
     * 获取FloatButtonView的实例
     *
     * @return floatButton
     */
    public static FloatButtonView getFloatButton() {
        return floatButton;
    }

    /**
     * 显示一个提示消息。
     *
     * @param msg 消息内容
     */
    public static void showMyToast(Context context, String msg) {
        final WindowManager windowManager = getWindowManager(context);
        // If a toast is already showing, msg is ignored and the old text stays, but another
        // removal is still scheduled.
        if (toastView == null) {
            toastView = new ToastView(context, msg);
            if (toastParams == null) {
                toastParams = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    toastParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    toastParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                toastParams.format = PixelFormat.RGBA_8888;
                toastParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                toastParams.gravity = Gravity.CENTER;
                toastParams.width = ToastView.viewWidth;
                toastParams.height = ToastView.viewHeight;
                toastParams.windowAnimations = R.style.anim_toast;
            }
            toastView.setLayoutParams(toastParams);
            windowManager.addView(toastView, toastParams);
        }
        // Every call schedules its own removal: with a toast shown at 0 s and a second call at 1.5
        // s, the first removal hides it at 2.0 s and the one at 3.5 s finds null and does nothing.
        handler.postDelayed(() -> {
            if (toastView != null) {
                windowManager.removeView(toastView);
                // Clearing the field is what lets a later pending removal, or removeFloatButton,
                // skip a view that is already gone.
                toastView = null;
            }
        }, 2000L);
    }

    /**
     * 将悬浮窗从屏幕上移除。
     *
     * @param context 必须为应用程序的Context.
     */
    public static void removeFloatButton(Context context) {
        if (floatButton != null) {
            WindowManager windowManager = getWindowManager(context);
            // The view is removed from the window manager before release, then the field is
            // cleared so createFloatButton will build a new one.
            windowManager.removeView(floatButton);
            floatButton.release();
            floatButton = null;
        }
        if (toastView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(toastView);
            toastView = null;
        }
    }

    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context 必须为应用程序的Context.
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    private static WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    /**
     * Only stored here; this class never calls it, so the code that reads it through
     * getOnClickListener decides when it fires.
     */
    public static void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;

    }

    /**
     * Returns null until a listener has been set.
     */
    public static OnClickListener getOnClickListener() {
        return onClickListener;

    }

    public interface OnClickListener {
        void onClick(boolean restartCamera);
    }
}
