/*
 * Performs the same host whitelist check and external-browser launch as CommonDealUrlUtil, but
 * more strictly. An empty URL is rejected, and app-scheme URLs get no exemption, so every accepted
 * URL must parse with java.net.URL and match the pattern.
 */
package cn.rongcloud.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.ToastUtil;

import java.net.URL;
import java.util.regex.Pattern;

public class CommonDealUtil {


    /**
     * This set leaves out alpha-net.example, which CommonDealUrlUtil allows; subdomains of each
     * listed domain match.
     */
    private static final String DOMAIN_REGEX = "^(([a-zA-Z0-9_-]+\\.)*)?(workspace\\.example|corp-net\\.example|corp-main\\.example|alpha-main\\.example|labs-site\\.example|qteams\\.example)$";
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(DOMAIN_REGEX);

    public static String extractHost(String url) {
        try {
            URL u = new URL(url);
            return u.getHost(); // 自动移除 http(s):// 和路径部分
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 校验 URL 的域名是否在白名单内
     */
    public static boolean isValidDomainFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String host = extractHost(url);
        if (host == null) return false;
        return DOMAIN_PATTERN.matcher(host).matches();
    }


    /**
     * Trims the URL before parsing it; a missing handler produces a toast instead of an exception.
     */
    public static void startActivity(Context activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Log.d("1213", "跳转到外部浏览器22: url:" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url.trim()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast("链接格式错误，无法打开");
        }
    }
}
