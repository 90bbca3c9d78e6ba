/*
 * Keeps OkHttp cookies in memory, keyed by host name. Responses merge their cookies into the
 * host's list, and requests get that list back as stored. Both methods are synchronized on the
 * jar, so a save and a load never interleave.
 */
package io.rong.imkit.rcelib.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class RceNetCookieJar implements CookieJar {

    /**
     * Keys are exact host strings, so cookies saved under one host are never returned for a
     * different host, even a subdomain.
     */
    private final Map<String, List<Cookie>> cookiesMap = new HashMap<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String host = url.host();
        List<Cookie> cookieList = cookiesMap.get(host);
        // Example: if the host has [a on /, b] and the response sends [a on /], the result is [b,
        // new a]. Kept old cookies come before the new ones.
        List<Cookie> merged = new ArrayList<>();
        if (cookieList != null) {
            for (Cookie old : cookieList) {
                if (!isReplaced(old, cookies)) {
                    merged.add(old);
                }
            }
            cookiesMap.remove(host);
        }
        // Each response replaces the stored cookies of the host with the same name, domain and path and keeps the others.
        merged.addAll(cookies);
        cookiesMap.put(host, merged);
    }

    /**
     * A stored cookie counts as replaced only when a new cookie has the same name, domain and
     * path. Two cookies that share a name but differ in path are both kept.
     */
    private static boolean isReplaced(Cookie old, List<Cookie> cookies) {
        for (Cookie c : cookies) {
            if (c.name().equals(old.name()) && c.domain().equals(old.domain())
                    && c.path().equals(old.path())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {

        // A host with nothing stored gets a new empty list.
        List<Cookie> cookies = cookiesMap.get(url.host());
        if (cookies != null) {
            return cookies;
        }
        return new ArrayList<>();
    }
}
