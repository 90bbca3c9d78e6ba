package io.rong.imkit.rcelib.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookies are held in memory only, keyed by host, and are lost with this jar.
 */
public class RceNetCookieJar implements CookieJar {

    private final Map<String, List<Cookie>> cookiesMap = new HashMap<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String host = url.host();
        List<Cookie> cookieList = cookiesMap.get(host);
        if (cookieList != null) {
            cookiesMap.remove(host);
        }
        // Each response replaces all cookies stored for the host, even when its list is empty.
        cookiesMap.put(host, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {

        List<Cookie> cookies = cookiesMap.get(url.host());
        if (cookies != null) {
            return cookies;
        }
        return new ArrayList<>();
    }
}
