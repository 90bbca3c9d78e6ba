/*
 * Regex checks on strings, and removal of one query parameter from a URL. Each check returns false
 * for null or empty input before any matching, and the patterns are compiled once as static
 * fields.
 */
package cn.rongcloud.common.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 正则相关的判断，以及 URL 参数处理。
 */
public class ReUtil {

    /**
     * Matches one CJK unified ideograph from the basic block; it is used with find, so one such
     * character anywhere in the string is enough.
     */
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
    private static final Pattern NUMBER = Pattern.compile("^[0-9]+$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern ENGLISH_ETC = Pattern.compile("[A-Za-z]");

    public static boolean isContainChinese(String str) {
        return !TextUtils.isEmpty(str) && CHINESE.matcher(str).find();
    }

    /**
     * 全部为数字。
     */
    public static boolean isNumber(String str) {
        // matches needs the whole string to fit, so "123" passes and "12a" fails; only ASCII
        // digits count.
        return !TextUtils.isEmpty(str) && NUMBER.matcher(str).matches();
    }

    public static boolean isEmail(String str) {
        return !TextUtils.isEmpty(str) && EMAIL.matcher(str).matches();
    }

    /**
     * 含英文字母。
     */
    public static boolean isContainEnglishEtc(String str) {
        return !TextUtils.isEmpty(str) && ENGLISH_ETC.matcher(str).find();
    }

    /**
     * 去掉 URL 中名为 paramName 的查询参数，其余部分不变；不是合法 URL 时原样返回。
     */
    public static String removeParam(String url, String paramName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(paramName)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        // Opaque URIs such as "mailto:x" have no query to parse, and a URL without the parameter
        // is returned as the same text it came in as.
        if (uri.isOpaque() || uri.getQueryParameterNames().isEmpty()
                || !uri.getQueryParameterNames().contains(paramName)) {
            return url;
        }
        // The query is rebuilt from scratch: every value of each other name is appended again, so
        // a=1&a=2&b=3 with paramName "b" keeps both a values; the path and fragment are kept by
        // buildUpon.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (paramName.equals(name)) {
                continue;
            }
            for (String value : uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        return builder.build().toString();
    }
}
