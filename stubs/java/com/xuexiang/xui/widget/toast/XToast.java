// Stand-in for XUI's com.xuexiang.xui.widget.toast.XToast: toasts of the kinds normal, info, success, warning and
// error, each a rounded coloured bubble with the message, and a shared configuration.
package com.xuexiang.xui.widget.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

public final class XToast {

    private static final int COLOR_NORMAL = Color.parseColor("#353A3E");
    private static final int COLOR_INFO = Color.parseColor("#3F51B5");
    private static final int COLOR_SUCCESS = Color.parseColor("#388E3C");
    private static final int COLOR_WARNING = Color.parseColor("#FFA900");
    private static final int COLOR_ERROR = Color.parseColor("#D50000");

    private static Toast sLastToast;

    private XToast() {
    }

    public static Toast normal(Context context, CharSequence message) {
        return normal(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, @StringRes int message) {
        return normal(context, context.getString(message), Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return custom(context, message, COLOR_NORMAL, duration);
    }

    public static Toast normal(Context context, @StringRes int message, int duration) {
        return normal(context, context.getString(message), duration);
    }

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, @StringRes int message) {
        return info(context, context.getString(message), Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return custom(context, message, COLOR_INFO, duration);
    }

    public static Toast info(Context context, @StringRes int message, int duration) {
        return info(context, context.getString(message), duration);
    }

    public static Toast success(Context context, CharSequence message) {
        return success(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, @StringRes int message) {
        return success(context, context.getString(message), Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return custom(context, message, COLOR_SUCCESS, duration);
    }

    public static Toast success(Context context, @StringRes int message, int duration) {
        return success(context, context.getString(message), duration);
    }

    public static Toast warning(Context context, CharSequence message) {
        return warning(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast warning(Context context, @StringRes int message) {
        return warning(context, context.getString(message), Toast.LENGTH_SHORT);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return custom(context, message, COLOR_WARNING, duration);
    }

    public static Toast warning(Context context, @StringRes int message, int duration) {
        return warning(context, context.getString(message), duration);
    }

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, @StringRes int message) {
        return error(context, context.getString(message), Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return custom(context, message, COLOR_ERROR, duration);
    }

    public static Toast error(Context context, @StringRes int message, int duration) {
        return error(context, context.getString(message), duration);
    }

    @SuppressWarnings("deprecation")
    private static Toast custom(Context context, CharSequence message, int color, int duration) {
        Config config = Config.get();
        if (!config.mAllowQueue && sLastToast != null) {
            sLastToast.cancel();
        }
        float density = context.getResources().getDisplayMetrics().density;
        // The kinds differ here only in the bubble colour, and no icon is added. XUI's info,
        // success, warning and error toasts also show an icon beside the message.
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.mTextSize);
        text.setGravity(Gravity.CENTER);
        if (config.mTypeface != null) {
            text.setTypeface(config.mTypeface);
        }
        int padH = (int) (16 * density);
        int padV = (int) (10 * density);
        text.setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setAlpha(config.mAlpha);
        background.setCornerRadius(24 * density);
        text.setBackground(background);

        Toast toast = new Toast(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        toast.setView(text);
        toast.setDuration(duration);
        sLastToast = toast;
        return toast;
    }

    /**
     * Settings shared by all toasts.
     */
    public static final class Config {
        private static final Config INSTANCE = new Config();

        private int mAlpha = 255;
        private Typeface mTypeface;
        /**
         * Every toast's text stays at this 14 sp, because this Config has no setter for it, while
         * XUI's Config lets the text size be changed.
         */
        private float mTextSize = 14;
        private boolean mAllowQueue = true;

        private Config() {
        }

        public static Config get() {
            return INSTANCE;
        }

        /**
         * Opacity of the bubble, 0 to 255.
         */
        public Config setAlpha(int alpha) {
            mAlpha = Math.max(0, Math.min(255, alpha));
            return this;
        }

        public Config setToastTypeface(Typeface typeface) {
            mTypeface = typeface;
            return this;
        }

        /**
         * When false, a new toast cancels the one shown before instead of waiting behind it.
         */
        public Config allowQueue(boolean allowQueue) {
            mAllowQueue = allowQueue;
            return this;
        }
    }
}
