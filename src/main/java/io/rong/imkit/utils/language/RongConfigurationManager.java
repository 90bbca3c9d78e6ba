package io.rong.imkit.utils.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/** The app's language and upload settings as the kit uses them. */
public class RongConfigurationManager {

    private static final String PREFERENCES = "RongKitConfiguration";
    private static final String KEY_FILE_MAX_SIZE = "fileMaxSize";
    private static final RongConfigurationManager INSTANCE = new RongConfigurationManager();

    private static String pushLanguageCode;

    private RongConfigurationManager() {
    }

    public static RongConfigurationManager getInstance() {
        return INSTANCE;
    }

    /** The language chosen in the app's settings, or null when it follows the system. */
    public LangUtils.RCLocale getAppLocale(Context context) {
        Locale locale = LangUtils.chosenLocale(context);
        return locale == null ? null : LangUtils.RCLocale.valueOf(locale);
    }

    /** Shows the context's resources in the given language (the system's when null). */
    public void switchLocale(LangUtils.RCLocale locale, Context context) {
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale == null ? getSystemLocale() : Locale.forLanguageTag(locale.value()));
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public Locale getSystemLocale() {
        return LangUtils.getSystemLocale();
    }

    /** The largest file that may be sent, in MB, as the server configures it. */
    public void setFileMaxSize(Context context, int maxSizeMb) {
        preferences(context).edit().putInt(KEY_FILE_MAX_SIZE, maxSizeMb).apply();
    }

    /** The largest file that may be sent, in MB (0: no limit was configured). */
    public int getFileMaxSize(Context context) {
        return preferences(context).getInt(KEY_FILE_MAX_SIZE, 0);
    }

    /** The language (tag, e.g. "zh", "en-US") notifications pushed to this user are to be written in. */
    public static void setPushLanguageCode(String languageCode) {
        pushLanguageCode = languageCode;
    }

    public static String getPushLanguageCode() {
        return pushLanguageCode;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
