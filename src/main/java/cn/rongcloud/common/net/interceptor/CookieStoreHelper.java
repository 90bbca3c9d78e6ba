package cn.rongcloud.common.net.interceptor;

import android.text.TextUtils;

import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.service.IServerAddress;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The cookie store shared by AddCookiesInterceptor and ResponseSetCookieIntercepter: one
 * "name=value; name2=value2" string per server in the MMKV cookie space (ShareData.COOKIE_STORE).
 * Cookies of the base server are kept under the base server URL, the key
 * HttpClientHelper.getCookie reads; other hosts are kept under "scheme://host:port".
 */
final class CookieStoreHelper {

    private CookieStoreHelper() {
    }

    static String storeKey(HttpUrl url) {
        IServerAddress serverAddress = ServerAddressManager.getInstance().getServerAddress();
        String baseServer = serverAddress == null ? null : serverAddress.getBaseServer();
        if (!TextUtils.isEmpty(baseServer)) {
            HttpUrl baseUrl = HttpUrl.parse(baseServer);
            if (baseUrl != null && baseUrl.host().equals(url.host()) && baseUrl.port() == url.port()) {
                return URI.create(baseServer).toString();
            }
        }
        return url.scheme() + "://" + url.host() + ":" + url.port();
    }

    static String load(HttpUrl url) {
        return TeamsShareDataManager.getInstance().getString(storeKey(url), "", ShareData.COOKIE_STORE);
    }

    /**
     * Merges the response's cookies into the stored ones by name. A cookie that is already
     * expired (e.g. Max-Age=0) removes the stored one of that name. Synchronized, so that two
     * answers arriving together do not drop each other's cookies.
     */
    static synchronized void save(HttpUrl url, List<String> setCookieHeaders) {
        Map<String, String> cookies = parse(load(url));
        long now = System.currentTimeMillis();
        for (String header : setCookieHeaders) {
            Cookie cookie = Cookie.parse(url, header);
            if (cookie == null) {
                continue;
            }
            if (cookie.expiresAt() < now) {
                cookies.remove(cookie.name());
            } else {
                cookies.put(cookie.name(), cookie.value());
            }
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        TeamsShareDataManager.getInstance().put(storeKey(url), builder.toString(), ShareData.COOKIE_STORE);
    }

    private static Map<String, String> parse(String stored) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (TextUtils.isEmpty(stored)) {
            return cookies;
        }
        for (String pair : stored.split(";")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                cookies.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
            }
        }
        return cookies;
    }
}
