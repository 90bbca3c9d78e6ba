/*
 * Static helpers that show XUI toasts in five styles: normal, error, success, info and warning.
 * Each style accepts either text or a string resource id, with an optional duration. Every call
 * takes the context from XUI.getContext, so XUI must be initialised before any toast is shown. The
 * shared toast settings are applied once, when the class is first used.
 */
package cn.rongcloud;

import androidx.annotation.StringRes;

import com.xuexiang.xui.XUI;
import com.xuexiang.xui.widget.toast.XToast;

/**
 * <pre>
 *     desc  : Toast吐司工具类
 * </pre>
 */
public final class XToastUtils {
    private XToastUtils() {
        // Throws even when the constructor is reached through reflection, so the class is never
        // instantiated.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    static {
        // Runs once, on first use of the class: it sets alpha 200, uses XUI's default typeface and
        // turns off queuing, and these settings apply to every toast shown afterwards.
        XToast.Config.get()
                .setAlpha(200)
                .setToastTypeface(XUI.getDefaultTypeface())
                .allowQueue(false);
    }

    public static void toast(CharSequence message) {
        // Uses XUI's stored context and not a caller's context, so it can be called from code that
        // holds no context.
        XToast.normal(XUI.getContext(),message).show();
    }

    public static void toast(@StringRes int resId) {
        XToast.normal(XUI.getContext(),resId).show();
    }

    public static void toast(CharSequence message,int duration) {
        // The duration is passed to XToast unchanged.
        XToast.normal(XUI.getContext(),message,duration).show();
    }

    public static void toast(@StringRes int resId,int duration) {
        XToast.normal(XUI.getContext(),resId,duration).show();
    }

    public static void error(CharSequence message) {
        XToast.error(XUI.getContext(),message).show();
    }

    public static void error(Exception exception) {
        // Shows the exception's message text; an exception without a message passes null to
        // XToast.
        XToast.error(XUI.getContext(),exception.getMessage()).show();
    }

    public static void error(@StringRes int resId) {
        XToast.error(XUI.getContext(),resId).show();
    }

    public static void error(CharSequence message,int duration) {
        XToast.error(XUI.getContext(),message,duration).show();
    }

    public static void error(@StringRes int resId,int duration) {
        XToast.error(XUI.getContext(),resId,duration).show();
    }
    /**
     * 成功吐司
     * @param message 消息内容
     */
    public static void success(CharSequence message) {
        // Shows a success-style toast.
        XToast.success(XUI.getContext(), message).show();
    }

    /**
     * 成功吐司
     * @param resId 消息内容资源id
     */
    public static void success(@StringRes int resId) {
        XToast.success(XUI.getContext(), resId).show();
    }

    /**
     * 成功吐司
     * @param message 消息内容
     * @param duration 吐司显示时长
     */
    public static void success(CharSequence message, int duration) {
        XToast.success(XUI.getContext(), message, duration).show();
    }

    /**
     * 成功吐司
     * @param resId 消息内容资源id
     * @param duration 吐司显示时长
     */
    public static void success(@StringRes int resId, int duration) {
        XToast.success(XUI.getContext(), resId, duration).show();
    }

    /**
     * 信息吐司
     * @param message 消息内容
     */
    public static void info(CharSequence message) {
        // Shows an info-style toast.
        XToast.info(XUI.getContext(), message).show();
    }

    /**
     * 信息吐司
     * @param resId 消息内容资源id
     */
    public static void info(@StringRes int resId) {
        XToast.info(XUI.getContext(), resId).show();
    }

    /**
     * 信息吐司
     * @param message 消息内容
     * @param duration 吐司显示时长
     */
    public static void info(CharSequence message, int duration) {
        XToast.info(XUI.getContext(), message, duration).show();
    }

    /**
     * 信息吐司
     * @param resId 消息内容资源id
     * @param duration 吐司显示时长
     */
    public static void info(@StringRes int resId, int duration) {
        XToast.info(XUI.getContext(), resId, duration).show();
    }

    /**
     * 警告吐司
     * @param message 消息内容
     */
    public static void warning(CharSequence message) {
        // Shows a warning-style toast.
        XToast.warning(XUI.getContext(), message).show();
    }

    /**
     * 警告吐司
     * @param resId 消息内容资源id
     */
    public static void warning(@StringRes int resId) {
        XToast.warning(XUI.getContext(), resId).show();
    }

    /**
     * 警告吐司
     * @param message 消息内容
     * @param duration 吐司显示时长
     */
    public static void warning(CharSequence message, int duration) {
        XToast.warning(XUI.getContext(), message, duration).show();
    }

    /**
     * 警告吐司
     * @param resId 消息内容资源id
     * @param duration 吐司显示时长
     */
    public static void warning(@StringRes int resId, int duration) {
        XToast.warning(XUI.getContext(), resId, duration).show();
    }
}
