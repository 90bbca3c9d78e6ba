/*
 * Chooses one base URL from a list of candidates. The entry whose scheme matches the app server in
 * TaskManager's config is preferred; otherwise the first entry is used. One trailing "/" is
 * removed from whichever entry is returned.
 */
package io.rong.imkit.rcelib;

import android.text.TextUtils;

import java.util.List;

public class UrlHelper {
    /**
     * 按 appServer 的协议选取列表中对应的地址，去掉末尾的 /；没有匹配时取第一个
     */
    public static String getConfigUrl(List<String> urlList) {
        // A null or empty list yields "" rather than null.
        if (null == urlList || urlList.size() == 0) {
            return "";
        }
        String appServer = TaskManager.getInstance().getEabConfig().getAppServer();
        // Schemes are compared case-insensitively. The first non-empty entry with the same scheme
        // wins, and later matches are ignored.
        if (!TextUtils.isEmpty(appServer) && appServer.toLowerCase().startsWith("http://")) {
            for (String url : urlList) {
                if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("http://")) {
                    if ("/".equals(url.substring(url.length() - 1))) {
                        return url.substring(0, url.length() - 1);
                    } else {
                        return url;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(appServer) && appServer.toLowerCase().startsWith("https://")) {
            for (String url : urlList) {
                if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("https://")) {
                    if ("/".equals(url.substring(url.length() - 1))) {
                        return url.substring(0, url.length() - 1);
                    } else {
                        return url;
                    }
                }
            }
        }

        // Reached when appServer is empty, has another scheme, or has no matching entry. For
        // example, an https app server with only http entries returns the first entry, minus one
        // trailing "/", or "" if that entry is empty.
        if (TextUtils.isEmpty(urlList.get(0))) {
            return "";
        } else if ("/".equals(urlList.get(0).substring(urlList.get(0).length() - 1))) {
            return urlList.get(0).substring(0, urlList.get(0).length() - 1);
        } else {
            return urlList.get(0);
        }
    }
}
