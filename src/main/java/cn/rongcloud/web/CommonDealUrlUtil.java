/*
 * Decides whether a URL's host belongs to a fixed set of domains, opens URLs in an external
 * handler, and adds an https scheme to input that has none. Empty URLs and URLs with the app's own
 * scheme pass the domain check without any host parsing. Other URLs pass only when java.net.URL
 * can parse them and their host matches the pattern.
 */
package cn.rongcloud.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.ToastUtil;

import java.net.URL;
import java.util.regex.Pattern;

public class CommonDealUrlUtil {


    /**
     * Matches a listed domain or any subdomain of it, case-sensitively: a.b.workspace.example
     * passes, while xworkspace.example and workspace.example.org fail.
     */
    private static final String DOMAIN_REGEX = "^(([a-zA-Z0-9_-]+\\.)*)?(alpha-net\\.example|workspace\\.example|corp-net\\.example|corp-main\\.example|alpha-main\\.example|labs-site\\.example|qteams\\.example)$";
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(DOMAIN_REGEX);

    /**
     * Returns null for null, scheme-less or unknown-protocol input; for example,
     * "workspace.example/x" has no protocol and yields null.
     */
    public static String extractHost(String url) {
        try {
            URL u = new URL(url);
            return u.getHost(); // 自动移除 http(s):// 和路径部分
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 校验 URL 的域名是否在白名单内；空串与应用自有 scheme 视为有效
     */
    public static boolean isValidDomainFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        if (isSchemeUrl(Uri.parse(url))) {
            return true;
        }
        String host = extractHost(url);
        if (host == null) return false;
        return DOMAIN_PATTERN.matcher(host).matches();
    }

    public static boolean isSchemeUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return Brand.isAppScheme(scheme);
    }

    /**
     * Only ActivityNotFoundException is caught, and it is shown as a toast; the new-task flag lets
     * a non-Activity context start the view.
     */
    public static void startActivity(Context activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Log.d("1213", "跳转到外部浏览器startActivity: url:" + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url.trim()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast("链接格式错误，无法打开");
        }
    }

    public static String fixUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return url;
        }
        url = url.trim();
        String SCHEME_REGEX = "^[a-zA-Z][a-zA-Z0-9+.-]*:.*";
        Pattern SCHEME_PATTERN = Pattern.compile(SCHEME_REGEX);
        if (!SCHEME_PATTERN.matcher(url).matches()) {
            url = "https://" + url;
        }
        return url;
    }
}
