/*
 * Classifies links by comparing a URI's host with fixed host lists (inner, IM, outer and doc) and
 * by comparing the full URL string with app-link prefixes. The host checks share matchesHost,
 * which accepts a listed domain itself or any subdomain of it. The lists are filled in static
 * initializers and only read after that. Callers reach the methods through one lazily created
 * instance returned by getInstance.
 */
package io.rong.imkit.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.Brand;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebUrlUtils {
    private static final List<String> innerHostKeywords = new ArrayList<>();
    static {
        innerHostKeywords.add("sk.groupchat.example");
        innerHostKeywords.add("sk.dataline.example");
        innerHostKeywords.add("intranet-corp.example");
        innerHostKeywords.add("sit-groupchat.sk.dataline.example");
    }

    private static final List<String> outerIMHostKeywords = new ArrayList<>();
    static {
        outerIMHostKeywords.add("im.groupchat.example");
        outerIMHostKeywords.add("sit-im.groupchat.example");
    }

    private static final List<String> outerHostKeywords = new ArrayList<>();
    static {
        outerHostKeywords.add("im.groupchat.example");
    }

    private static final List<String> docHostKeywords = new ArrayList<>();
    static {
        docHostKeywords.add("doc.groupchat.example");
        docHostKeywords.add("sit-doc.sk.dataline.example");
    }

    private static final List<String> appLinkKeywords = new ArrayList<>();
    static {
        appLinkKeywords.add("https://im.groupchat.example/applink");
        appLinkKeywords.add("https://sit-im.groupchat.example/applink");
    }


    /**
     * Returns the holder's instance; the nested class is initialized on the first call, and that
     * creates the object once.
     */
    public static WebUrlUtils getInstance() {
        return INSTANCE.sIns;
    }

    /**
     * 是否为内网H5应用跳转链接
     * e.g. https://sk.groupchat.example
     */
    public boolean isInnerHostUrl(Uri uri) {
        // A null URI, or a URI with no host such as a relative path, returns false; the other host
        // checks follow the same steps.
        if (uri == null) {
            return false;
        }

        String host = uri.getHost();
        Log.d("1213", "点击通知isInnerHostUrl: host:" + host);
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        for (String keyword : innerHostKeywords) {
            if (matchesHost(host, keyword)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 是否为外网域名
     * e.g. https://im.groupchat.example/applink
     */
    public boolean isOuterHostUrl(Uri uri) {
        if (uri == null) {
            return false;
        }

        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // outerHostKeywords holds one host that is also in outerIMHostKeywords, so any URI this
        // method accepts is also accepted by isOuterIMHostUrl.
        for (String keyword : outerHostKeywords) {
            if (matchesHost(host, keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否为im 内网域名
     * e.g. https://im.groupchat.example/applink
     */
    public boolean isOuterIMHostUrl(Uri uri) {
        if (uri == null) {
            return false;
        }

        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        for (String keyword : outerIMHostKeywords) {
            if (matchesHost(host, keyword)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDocHostUrl(Uri uri) {
        if (uri == null) {
            return false;
        }

        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        for (String keyword : docHostKeywords) {
            if (matchesHost(host, keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否为scheme链接
     */
    public boolean isSchemeUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // Decides by the scheme alone, through Brand.isAppScheme; host and path are not inspected.
        return Brand.isAppScheme(scheme);
    }

    /**
     * 是否为 http app 链接
     * e.g. https://im.groupchat.example/applink
     */
    public boolean isAppLinkUrl(Uri uri) {
        if (uri == null) {
            return false;
        }

        // Unlike the host checks, this is a case-sensitive prefix test on the whole URL string, so
        // scheme, host and path must begin exactly as a listed prefix does.
        String url = uri.toString();
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        for (String keyword : appLinkKeywords) {
            if (url.startsWith(keyword)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException ignored) {
            return false;
        }
    }

    /**
     * Only the host is lowercased, so every keyword must be stored in lowercase. With keyword
     * "k.example", "K.EXAMPLE" and "a.k.example" match, but "ak.example" does not, because the
     * suffix must begin with a dot.
     */
    private static boolean matchesHost(String host, String domain) {
        String lowerHost = host.toLowerCase(Locale.ROOT);
        return lowerHost.equals(domain) || lowerHost.endsWith("." + domain);
    }

    static class INSTANCE {
        static WebUrlUtils sIns = new WebUrlUtils();
    }
}
