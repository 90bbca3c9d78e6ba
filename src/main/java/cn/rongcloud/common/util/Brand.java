/*
 * Every value here depends on whether the package name contains "qteams" in any letter case; the
 * overloads without a context use the app-wide context from ContextManager.
 */
package cn.rongcloud.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import cn.rongcloud.common.BuildConfig;
import cn.rongcloud.common.ContextManager;

import java.util.Locale;

/**
 * 品牌（teams / qteams）相关的取值：由安装包的包名区分，qteams 品牌的包名含 "qteams"。
 */
public final class Brand {

    private static final String SCHEME_TEAMS = "teams";
    private static final String SCHEME_QTEAMS = "qteams";

    private Brand() {
    }

    public static boolean isQteams(Context context) {
        // The package name is lower-cased with Locale.ROOT, so a package such as
        // com.example.QTeams counts; a null context or null package name counts as the teams
        // brand.
        return context != null && context.getPackageName() != null
                && context.getPackageName().toLowerCase(Locale.ROOT).contains(SCHEME_QTEAMS);
    }

    /**
     * 本品牌的自定义 scheme（不含 "://"）。
     */
    public static String scheme(Context context) {
        return isQteams(context) ? SCHEME_QTEAMS : SCHEME_TEAMS;
    }

    public static String scheme() {
        return scheme(ContextManager.getContext());
    }

    /**
     * 是否为本品牌的自定义 scheme，忽略大小写。
     */
    public static boolean isAppScheme(String scheme) {
        // Compares against the brand of the app-wide context, so "TEAMS" matches in the teams
        // brand but not in qteams.
        return !TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(scheme());
    }

    /**
     * 应用显示名：取安装包的应用名，取不到时用构建配置中的应用名。
     */
    public static String displayName(Context context) {
        if (context != null) {
            ApplicationInfo info = context.getApplicationInfo();
            if (info != null) {
                // Falls back when the label is empty, as well as when the context or its
                // application info is missing.
                CharSequence label = info.loadLabel(context.getPackageManager());
                if (!TextUtils.isEmpty(label)) {
                    return label.toString();
                }
            }
        }
        return BuildConfig.Rce_app_name;
    }

    public static String displayName() {
        return displayName(ContextManager.getContext());
    }

    /**
     * 安装包类型，用于检查更新与下载地址的 packageType 参数。
     */
    public static String installPackageType() {
        if (isQteams(ContextManager.getContext())) {
            return SCHEME_QTEAMS;
        }
        // In the teams brand, the build's app name, lower-cased, is used instead of the scheme
        // constant.
        return BuildConfig.Rce_app_name.toLowerCase(Locale.ROOT);
    }

    /**
     * 登录页默认的登录方式：true 为手机号登录，false 为邮箱登录。
     */
    public static boolean defaultMobileLoginWay(Context context) {
        return !isQteams(context);
    }
}
