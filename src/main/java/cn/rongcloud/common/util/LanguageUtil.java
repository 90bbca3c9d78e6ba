/*
 * Manages the app's chosen language. It stores the choice as a BCP-47 tag in a private
 * SharedPreferences file and reads it back as a Locale. It applies that Locale either by updating
 * a Context's Resources in place or by wrapping the Context with createConfigurationContext. The
 * preferences handle is shared state: until init, setLocale(Context, Locale) or changeContext sets
 * it, getLocale returns null and setLocale(Locale) returns false. Lookups with nothing stored fall
 * back to the system default locale list. A fixed two-entry table maps tags to display names.
 */
package cn.rongcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.os.LocaleListCompat;

import cn.rongcloud.common.bean.LocaleLanguage;

import java.util.HashMap;
import java.util.Locale;

public class LanguageUtil {

    /**
     * Null until init, setLocale(Context, Locale) or changeContext assigns it, and every read of
     * the stored tag depends on it.
     */
    private SharedPreferences sharedPreferences;

    private LanguageUtil() {
        initData();
    }

    public static final String LANGUAGE_TAG_ZH = "zh";
    public static final String LANGUAGE_TAG_EN = "en-US";
    private static final String LOCALE_SP = "LOCALE_SP";

    private static final String LOCALE_SP_KEY = "LOCALE_SP_KEY";
    public static final String SELECTED_LANGUAGE = "selectedLanguage";

    /**
     * Filled once by the constructor, with keys "zh" and "en-US" only.
     */
    private final HashMap<String, LocaleLanguage> languageHashMap = new HashMap<>();
    /**
     * Captured when the class is initialised and replaced only by setSystemLocale.
     */
    private static Locale systemLocale = Locale.getDefault();

    private void initData() {
        languageHashMap.put(LANGUAGE_TAG_ZH, new LocaleLanguage("简体中文", "简体中文", LANGUAGE_TAG_ZH));
        languageHashMap.put(LANGUAGE_TAG_EN, new LocaleLanguage("English", "English", LANGUAGE_TAG_EN));
    }

    private static class LanguageUtilHelper {
        private static final LanguageUtil INSTANCE = new LanguageUtil();
    }

    public static LanguageUtil getInstance() {
        return LanguageUtilHelper.INSTANCE;
    }

    public void init(Context context) {
        // Call this before updateLocale or setLocale(Locale); otherwise those methods cannot
        // persist the choice.
        sharedPreferences = context.getSharedPreferences(LOCALE_SP, Context.MODE_PRIVATE);
    }

    /**
     * 默认语言中获取当前语言
     *
     * @return
     */
    public Locale getLocale() {
        // Missing preferences or an empty stored tag both give null, and callers then choose their
        // own fallback.
        if (sharedPreferences != null) {
            String localeCode = sharedPreferences.getString(LOCALE_SP_KEY, "");
            Log.d("1213","切换语言 getLocale0000: " + localeCode);
            if (!TextUtils.isEmpty(localeCode)) {
                Log.d("1213","切换语言 getLocale1111: " +  Locale.forLanguageTag(localeCode));
                return Locale.forLanguageTag(localeCode);
            }
        }
        return null;
    }

    /**
     * 切换语言
     *
     * @param locale
     * @return
     */
    public boolean setLocale(Locale locale) {
        // commit writes synchronously and reports success. The two-argument overload uses apply
        // instead, which writes in the background and reports nothing.
        if (sharedPreferences != null && locale != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Log.d("1213","切换语言setLocale一个参数: " + locale.toLanguageTag());
            editor.putString(LOCALE_SP_KEY, locale.toLanguageTag());
            return editor.commit();
        }
        return false;
    }

    public void setLocale(Context con, Locale locale) {
        // Creates the preferences on demand, so this overload works even before init.
        if(sharedPreferences == null){
            sharedPreferences = con.getSharedPreferences(LOCALE_SP, Context.MODE_PRIVATE);
        }
        if (locale != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Log.d("1213","切换语言setLocale两个参数: " + locale.toLanguageTag());
            editor.putString(LOCALE_SP_KEY, locale.toLanguageTag());
            editor.apply();
        }
    }


    public void updateLocale(Context context, Locale locale) {
        // The resources are updated and the choice is stored only when the requested locale
        // differs from the current primary locale. Storing still requires the preferences to be
        // initialised.
        if (needUpdateLocale(context, locale)) {
            updateLocalAndConfiguration(context, locale);
            setLocale(locale);
        }
    }

    private void updateLocalAndConfiguration(Context context, Locale locale) {
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Changes the Resources the context already holds, so later string lookups through that
        // context use the new locale.
        context.getResources().updateConfiguration(config, displayMetrics);
    }

    public boolean needUpdateLocale(Context context, Locale locale) {
        // Locale.equals compares language, country and variant. For example, current zh-CN against
        // requested zh counts as different and triggers an update.
        return locale != null && !getCurrentLocale(context).equals(locale);
    }

    /**
     * 获取当前
     *
     * @param context
     * @return
     */

    public Locale getCurrentLocale(Context context) {
        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        // Index 0 is the primary locale that resource lookup tries first.
        Locale locale = localeList.get(0);
        Log.d("1213","locale getCurrentLocale: " + (locale != null ? locale.toLanguageTag() : "null"));
        return locale;
    }

    /**
     * 切换语言
     *
     * @param context
     */
    public Context changeContext(Context context) {

        if(sharedPreferences == null){
            sharedPreferences = context.getSharedPreferences(LOCALE_SP, Context.MODE_PRIVATE);
        }
        // The stored choice wins; otherwise the first system default locale is used.
        Locale locale = getLocale();
        if (locale == null) {
            locale = LocaleList.getDefault().get(0);
        }
        // Locale.setDefault changes the JVM-wide default, which also affects date and number
        // formatting elsewhere in the process.
        Locale.setDefault(locale);//设置默认的语言选项为选择语言
        Resources res = context.getResources();//获取资源
        Configuration config = res.getConfiguration();//获取当前设备状态
        config.setLocale(locale);
        // A one-entry list makes the chosen locale the only candidate for resource lookup, with no
        // fallback to other system languages.
        config.setLocales(new LocaleList(locale));
        res.getDisplayMetrics();//获取屏幕参数
        // The original context is left as it was, so callers must use the returned context to see
        // the language.
        context = context.createConfigurationContext(config);

        return context;
    }

    public HashMap<String, LocaleLanguage> getLanguageHashMap() {
        return languageHashMap;
    }

    public LocaleLanguage getLocaleLanguageString(String lang) {
        if (TextUtils.isEmpty(lang)) {
            return null;
        }
        // An exact tag match comes first; then any tag starting with "zh" maps to the Chinese
        // entry. For example, "zh-TW" gives the Chinese entry, while "en-GB" gives null because
        // only "en-US" is a key.
        LocaleLanguage language = languageHashMap.get(lang);
        if (language != null) {
            return language;
        }
        if (lang.startsWith("zh")) {
            return languageHashMap.get(LANGUAGE_TAG_ZH);
        }

    return null;
}


    /**
     * Returns the stored choice, else the system default, else an empty string.
     */
    public String getLocaleLanguageTagString() {
        Locale locale = getLocale();
        if (locale == null) {
            locale = LocaleList.getDefault().get(0);
        }
        if (locale != null) {
            return locale.toLanguageTag();
        }
        return "";
    }

    public boolean isChinaLocale() {
        Locale locale = getLocale();
        if (locale == null) {
            locale = LocaleList.getDefault().get(0);
        }
        // Only the language part is compared, so a stored "zh-TW" or "zh-CN" both count as China.
        return locale != null && locale.getLanguage().equals(LANGUAGE_TAG_ZH);
    }

    /**
     * 获取语言的国家和地区
     */
    public String getLanguageTag() {
        Locale locale = getLocale();
        if (locale == null) {
            // With nothing stored, the adjusted default list is used; zh_CN is used only if that
            // list is empty.
            LocaleListCompat localeListCompat = LocaleListCompat.getAdjustedDefault();
            if (!localeListCompat.isEmpty()) {
                locale = localeListCompat.get(0);
            } else {
                locale = new Locale("zh", "CN");
            }
            ;
        }
        String languageTag = locale != null ? locale.toLanguageTag() : "";
        // Tags are normalised: an empty tag or one starting with "zh" becomes "zh-CN", and one
        // starting with "en" becomes "en-US". Others, such as "fr-FR", pass through unchanged.
        if (TextUtils.isEmpty(languageTag) || languageTag.startsWith("zh")) {
            languageTag = "zh-CN";
        } else if (languageTag.startsWith("en")) {
            languageTag = "en-US";
        }

        return languageTag;
    }

    public Locale getSystemLocale() {
        return systemLocale;
    }

    public void setSystemLocale(Locale localeCode) {
        // Writes a static field through the instance, so the value is shared by the whole process.
        systemLocale = localeCode;
        ;
    }

}
