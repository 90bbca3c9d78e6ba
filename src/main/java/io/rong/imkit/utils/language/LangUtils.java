package io.rong.imkit.utils.language;

import android.content.Context;
import android.content.res.Resources;

import cn.rongcloud.common.util.LanguageUtil;

import java.util.Locale;

/** The languages the app speaks and which one is in use. */
public class LangUtils {

    private LangUtils() {
    }

    public enum RCLocale {
        LOCALE_CHINA("zh"),
        LOCALE_US("en");

        private final String value;

        RCLocale(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /** Chinese for any Chinese locale, English for every other. */
        public static RCLocale valueOf(Locale locale) {
            return locale != null && Locale.CHINESE.getLanguage().equals(locale.getLanguage())
                    ? LOCALE_CHINA : LOCALE_US;
        }
    }

    /** The language the user chose in the app, else the system's. */
    public static RCLocale getCurrentLanguage(Context context) {
        RCLocale chosen = RongConfigurationManager.getInstance().getAppLocale(context);
        return chosen != null ? chosen : RCLocale.valueOf(getSystemLocale());
    }

    static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    static Locale chosenLocale(Context context) {
        LanguageUtil languageUtil = LanguageUtil.getInstance();
        Locale locale = languageUtil.getLocale();
        if (locale == null && context != null) {
            languageUtil.init(context.getApplicationContext());
            locale = languageUtil.getLocale();
        }
        return locale;
    }
}
