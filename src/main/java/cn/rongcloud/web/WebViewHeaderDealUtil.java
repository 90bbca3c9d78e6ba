/*
 * Proxies the X5 WebView's GET requests for the cloud-document host through OkHttp, so each
 * outgoing request carries the app's language and shares cookies with the WebView CookieManager.
 * interceptRequest filters by method, scheme, host, static extension and the bypass header.
 * executeGet then builds and runs the call, and syncResponseCookies writes any Set-Cookie back.
 * The client never follows redirects itself: a main-frame redirect is reloaded in the WebView with
 * lang added, and any other redirect is followed hop by hop in fetchFollowingRedirects. Final
 * responses go through buildWebResourceResponse, and a null return at any step hands the request
 * back to the WebView.
 */
package cn.rongcloud.web;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.os.LocaleListCompat;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.service.IServerAddress;
import cn.rongcloud.common.util.LanguageUtil;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * WebViewHeaderDealUtil — 腾讯 X5 WebView 资源拦截器。
 *
 * <p>对 cloud-doc 域名的 GET 请求执行同步 HTTP 请求，返回自定义 WebResourceResponse。
 *
 * <p>请求头管理：WebView 带来的 Header 全部透传；
 * Accept-Language 不透传，替换为当前 App 选择的语言。
 *
 * <p>国际化：cloud-doc(shimo) 用 query 参数 lang 指定语言，
 * 主框架跳转时把 lang 设成当前 App 语言。
 */
public class WebViewHeaderDealUtil {

    private static final String TAG = "WebViewHeaderDealUtil";

    /**
     * 请求头带此 Key 时不拦截；透传请求头时会被剥离。
     */
    public static final String BYPASS_HEADER = "X-Bypass-WebView";

    /**
     * Caps the fetchFollowingRedirects loop. The redirect already seen counts as 1, so at most ten
     * Location URLs are fetched after the first request; an eleventh redirect makes the loop
     * return null.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * The shared client is created lazily, and volatile lets the double-checked lock in getClient
     * publish a fully built instance to other threads.
     */
    private static volatile OkHttpClient sClient;

    /**
     * The unlocked first check avoids taking the class lock on every intercepted request. The
     * second check, under the lock, stops two threads from both building a client.
     */
    private static OkHttpClient getClient() {
        if (sClient == null) {
            synchronized (WebViewHeaderDealUtil.class) {
                if (sClient == null) {
                    sClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(15, TimeUnit.SECONDS)
                            // 关闭自动跟随重定向：由 fetchFollowingRedirects 逐跳处理，
                            // 每一跳都按当前 URL 注入 CookieManager 中的 Cookie。
                            .followRedirects(false)
                            .followSslRedirects(false)
                            .build();
                }
            }
        }
        return sClient;
    }

    /**
     * 把请求头透传到 builder，跳过 Accept-Language 与 {@link #BYPASS_HEADER}。
     */
    public static void copyHeaders(Map<String, String> headers, Request.Builder builder) {
        // With null headers nothing is copied, and executeGet still adds cookies and the language.
        if (headers == null) return;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            // Accept-Language is dropped because executeGet sets its own after copying. The bypass
            // marker is dropped so it is not sent to the server.
            if ("Accept-Language".equalsIgnoreCase(name)) continue;
            if (BYPASS_HEADER.equalsIgnoreCase(name)) continue;
            // header() replaces an earlier value with the same name, compared case-insensitively,
            // so of two map keys that differ only in case the later one wins.
            builder.header(name, value);
        }
    }

    /**
     * 当前 App 语言的 BCP47 标签：zh* 返回 zh-CN，en* 返回 en-US，其余原样返回。
     * 优先 {@link LanguageUtil#getLocale()}，为空时取系统首选语言，再兜底 zh-CN。
     */
    public static String getLanguageTag() {
        // Examples: an app locale of zh-Hans-CN gives "zh-Hans-CN" and returns "zh-CN"; en-GB
        // returns "en-US"; ja-JP is returned as "ja-JP".
        Locale locale = LanguageUtil.getInstance().getLocale();
        if (locale == null) {
            LocaleListCompat list = LocaleListCompat.getAdjustedDefault();
            if (!list.isEmpty()) {
                locale = list.get(0);
            } else {
                // Used only when the app has no locale and the system locale list is empty.
                locale = new Locale("zh", "CN");
            }
        }
        String tag = locale == null ? null : locale.toLanguageTag();
        if (TextUtils.isEmpty(tag)) return "zh-CN";
        if (tag.startsWith("zh")) {
            return "zh-CN";
        }
        if (tag.startsWith("en")) {
            return "en-US";
        }
        return tag;
    }

    /**
     * 把 CookieManager 当前持有的该 URL 的 Cookie 显式加到出站请求上。
     */
    public static void applyCookies(String url, Request.Builder builder) {
        // Any exception from the cookie store is swallowed, and the request goes out without a
        // Cookie header.
        try {
            String cookie = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(cookie)) {
                // executeGet calls this after copyHeaders, so this value replaces any Cookie
                // header the WebView supplied.
                builder.header("Cookie", cookie);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 保留接口（兼容旧调用）。WebView 为 null 时不支持 loadUrl，主框架重定向改由 OkHttp 逐跳跟随；
     * 文档域主框架重定向场景建议调用 {@link #interceptRequest(WebView, WebResourceRequest)}。
     */
    @Deprecated
    public static WebResourceResponse interceptRequest(WebResourceRequest request) {
        // The null view means a main-frame redirect is followed with OkHttp instead of being
        // reloaded in the WebView.
        return interceptRequest(null, request);
    }

    /**
     * 资源请求拦截，供 shouldInterceptRequest 调用。
     * <p>
     *   对 cloud-doc 域名的 GET 请求执行同步 HTTP 请求，返回自定义 WebResourceResponse；
     *   不处理时返回 null，交回 WebView 加载。
     * <p>
     *   <b>cloud-doc 国际化</b>：shimo 只认 query {@code lang}。
     *   {@link WebView} 用于主框架重定向后 {@code loadUrl} 补齐 lang；
     *   为 null 时重定向由 OkHttp 逐跳跟随。
     */
    public static WebResourceResponse interceptRequest(WebView view, WebResourceRequest request) {
        // Every null return means the WebView loads the request itself.
        if (request == null || request.getUrl() == null) return null;
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;

        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // Non-HTTP schemes such as data: or file: pass through untouched.
        if (scheme == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            return null;
        }

        String url = uri.toString();
        // 只接管 cloud-doc(shimo) 域名请求，其他域名交回 WebView 内核处理。
        if (!isCloudDocHost(url)) {
            return null;
        }

        if (shouldSkipStatic(url)) {
            return null;
        }

        Map<String, String> headers = request.getRequestHeaders();
        // containsKey compares the map key exactly, so only this spelling of the key skips
        // interception.
        if (headers != null && headers.containsKey(BYPASS_HEADER)) {
            return null;
        }

        try {
            Response response = executeGet(url, headers);
            // Cookies are synced before the status check, so a Set-Cookie on a redirect response
            // is kept too.
            syncResponseCookies(url, response);

            int code = response.code();
            if (code >= 300 && code < 400) {
                String location = resolveRedirectLocation(url, response.header("Location"));
                // The redirect response is never returned, so its body is closed here.
                closeQuietly(response);
                if (TextUtils.isEmpty(location)) {
                    return emptyOkResponse();
                }
                // 主框架重定向：补齐 lang 后交给 WebView 重新加载。
                if (request.isForMainFrame() && view != null) {
                    String finalUrl = appendShimoLangIfDocHost(location);
                    // post runs loadUrl on the view's message queue rather than on the
                    // intercepting thread. The empty response below answers the original request
                    // while the new load replaces it.
                    view.post(() -> view.loadUrl(finalUrl, getHeaderMap()));
                    return emptyOkResponse();
                }
                // The count starts at 1 because the redirect just handled already counts as one
                // hop.
                WebResourceResponse followed = fetchFollowingRedirects(location, headers, 1);
                if (followed != null) {
                    return followed;
                }
                // A null result (failure or too many redirects) lets the WebView load the original
                // URL itself.
                return null;
            }

            return buildWebResourceResponse(response);
        } catch (Exception e) {
            // Any exception, such as a timeout, is logged and the request falls back to the
            // WebView.
            Log.w(TAG, "interceptRequest failed, fallback to WebView: " + url, e);
            return null;
        }
    }

    /**
     * The order matters: copied headers go first, so the later cookie and Accept-Language headers
     * override any of the same name. execute() blocks, and the caller must close or hand on the
     * response.
     */
    private static Response executeGet(String url, Map<String, String> headers) throws Exception {
        Request.Builder builder = new Request.Builder().url(url).get();
        copyHeaders(headers, builder);
        applyCookies(url, builder);
        builder.header("Accept-Language", getLanguageTag());
        return getClient().newCall(builder.build()).execute();
    }

    /**
     * 逐跳跟随 Location，每一跳都按当前 URL 注入 Cookie 并回写 Set-Cookie。
     */
    private static WebResourceResponse fetchFollowingRedirects(String startUrl,
                                                               Map<String, String> headers,
                                                               int redirectCount) {
        String currentUrl = startUrl;
        Response response;
        while (redirectCount <= MAX_REDIRECTS) {
            response = null;
            try {
                response = executeGet(currentUrl, headers);
                // Each hop's Set-Cookie is written against that hop's URL, so the next hop's
                // applyCookies can send it.
                syncResponseCookies(currentUrl, response);
                int code = response.code();
                if (code >= 300 && code < 400) {
                    String next = resolveRedirectLocation(currentUrl, response.header("Location"));
                    closeQuietly(response);
                    if (TextUtils.isEmpty(next)) {
                        // A redirect with no Location ends the chain with empty HTML.
                        return emptyOkResponse();
                    }
                    currentUrl = next;
                    redirectCount++;
                    continue;
                }
                return buildWebResourceResponse(response);
            } catch (Exception e) {
                // response is still null here when executeGet itself threw.
                closeQuietly(response);
                Log.w(TAG, "fetchFollowingRedirects failed: " + currentUrl, e);
                return null;
            }
        }
        // Reached only once redirectCount has passed MAX_REDIRECTS.
        Log.w(TAG, "fetchFollowingRedirects exceeded max redirects: " + startUrl);
        return null;
    }

    /**
     * Returns null for an empty Location. If the base URL will not parse or resolving fails, the
     * raw Location is returned unchanged.
     */
    private static String resolveRedirectLocation(String currentUrl, String location) {
        if (TextUtils.isEmpty(location)) {
            return null;
        }
        try {
            HttpUrl base = HttpUrl.parse(currentUrl);
            if (base != null) {
                HttpUrl resolved = base.resolve(location);
                if (resolved != null) {
                    return resolved.toString();
                }
            }
        } catch (Exception ignore) {
        }
        return location;
    }

    /** doc 域名的 URL：去掉已有的 lang 参数，再追加当前 App 语言的 lang。 */
    public static String appendShimoLangIfDocHost(String url) {
        // Empty input and non-doc hosts come back unchanged.
        if (TextUtils.isEmpty(url) || !isCloudDocHost(url)) {
            return url;
        }
        String tag = getLanguageTag();
        try {
            Uri uri = Uri.parse(url);
            // The query is cleared and every parameter except lang (matched in any case) is added
            // back, repeated values included. For example, ?lang=en&x=1&x=2 with tag zh-CN becomes
            // ?x=1&x=2&lang=zh-CN.
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if ("lang".equalsIgnoreCase(name)) {
                    continue;
                }
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
            builder.appendQueryParameter("lang", tag);
            return builder.build().toString();
        } catch (Exception e) {
            Log.w(TAG, "appendShimoLangIfDocHost failed: " + url, e);
            return url;
        }
    }

    /** 是否为 cloud-doc(shimo) 服务域名; 仅对该域名执行 OkHttp 拦截。 */
    private static boolean isCloudDocHost(String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (TextUtils.isEmpty(host)) return false;
            // The fixed hosts match by substring, while the configured doc server's host must
            // match the request host exactly, ignoring case.
            host = host.toLowerCase(Locale.US);
            // 固定域名 + 动态取当前 docServer
            if (host.contains("doc.cloudoffice.example") || host.contains("sit-doc.staging.example")) {
                return true;
            }
            // When no doc server is configured, only the fixed hosts count.
            IServerAddress serverAddress = ServerAddressManager.getInstance().getServerAddress();
            if (serverAddress != null && !TextUtils.isEmpty(serverAddress.getDocServer())) {
                String docHost = Uri.parse(serverAddress.getDocServer()).getHost();
                return !TextUtils.isEmpty(docHost) && host.equals(docHost.toLowerCase(Locale.US));
            }
            return false;
        } catch (Exception e) {
            // Any parse or lookup failure counts as a non-doc host, so the request is left to the
            // WebView.
            return false;
        }
    }

    /** 空的 text/html 响应。 */
    private static WebResourceResponse emptyOkResponse() {
        // The three-argument constructor sets no status code or headers.
        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
    }

    private static void closeQuietly(Response response) {
        if (response == null) {
            return;
        }
        try {
            response.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Matched, ignoring case, against the end of the URL with its query removed.
     */
    private static final String[] SKIP_STATIC_EXT = {
            ".js", ".css", ".map",
            ".png", ".jpg", ".jpeg", ".gif", ".webp", ".svg", ".ico", ".bmp",
            ".woff", ".woff2", ".ttf", ".otf", ".eot",
            ".mp3", ".mp4", ".webm", ".wav", ".ogg",
            ".pdf", ".zip", ".apk",
    };

    private static boolean shouldSkipStatic(String url) {
        int q = url.indexOf('?');
        String path = q > 0 ? url.substring(0, q) : url;
        String lower = path.toLowerCase(Locale.US);
        for (String ext : SKIP_STATIC_EXT) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把响应的 Set-Cookie 显式写进 CookieManager 并 flush，
     * 让后续由 WebView 直接发出的请求也能带上这些 Cookie。
     */
    private static void syncResponseCookies(String url, Response response) {
        try {
            // Each value is written against the request URL and then flushed to storage; any
            // exception is ignored, so cookie sync never fails the request.
            List<String> cookies = response.headers("Set-Cookie");
            if (cookies == null || cookies.isEmpty()) {
                return;
            }
            CookieManager cookieManager = CookieManager.getInstance();
            for (String setCookie : cookies) {
                if (!TextUtils.isEmpty(setCookie)) {
                    cookieManager.setCookie(url, setCookie);
                }
            }
            cookieManager.flush();
        } catch (Exception ignore) {
        }
    }

    /**
     * 把 OkHttp Response 转成 WebResourceResponse；3xx 一律返回空 HTML。
     */
    public static WebResourceResponse buildWebResourceResponse(Response response) {
        int code = response.code();
        // A 3xx that reaches here is closed and replaced by empty HTML.
        if (code >= 300 && code < 400) {
            closeQuietly(response);
            return emptyOkResponse();
        }

        InputStream inputStream;
        ResponseBody body = response.body();
        if (body != null) {
            // The stream is left open; the WebView reads it through the returned response, and
            // closing it ends the OkHttp response.
            inputStream = body.byteStream();
        } else {
            inputStream = new ByteArrayInputStream(new byte[0]);
            // A response without a body is closed at once, and an empty stream stands in.
            closeQuietly(response);
        }

        String mimeType = getMimeType(response);
        String encoding = getCharset(response);
        String reason = response.message();
        // An empty message, as with HTTP/2 responses, gets "Error" for codes of 400 and above and
        // "OK" otherwise.
        if (TextUtils.isEmpty(reason)) {
            reason = code >= 400 ? "Error" : "OK";
        }

        Map<String, String> responseHeaders = new HashMap<>();
        for (String name : response.headers().names()) {
            // The framing and encoding headers are not passed on; the WebView gets the body stream
            // with the remaining headers.
            if ("Content-Encoding".equalsIgnoreCase(name)
                    || "Content-Length".equalsIgnoreCase(name)
                    || "Transfer-Encoding".equalsIgnoreCase(name)) {
                continue;
            }
            // header(name) returns only the last value, so repeated headers such as several
            // Set-Cookie lines collapse into one entry; those cookies were already synced.
            String value = response.header(name);
            responseHeaders.put(name, value);
        }

        return new WebResourceResponse(mimeType, encoding, code, reason, responseHeaders, inputStream);
    }

    private static String getMimeType(Response response) {
        String contentType = response.header("Content-Type");
        if (!TextUtils.isEmpty(contentType)) {
            int semi = contentType.indexOf(';');
            // "text/html; charset=UTF-8" gives "text/html". With no Content-Type header, the
            // result is text/html.
            return semi > 0 ? contentType.substring(0, semi).trim() : contentType.trim();
        }
        return "text/html";
    }

    private static String getCharset(Response response) {
        String contentType = response.header("Content-Type");
        if (!TextUtils.isEmpty(contentType)) {
            String lower = contentType.toLowerCase(Locale.US);
            // The index comes from the lower-case copy, which has the same length, so it is valid
            // in the original; "text/html; charset=UTF-8" gives "UTF-8".
            int idx = lower.indexOf("charset=");
            if (idx >= 0) {
                int start = idx + "charset=".length();
                int end = contentType.indexOf(';', start);
                String charset = end >= 0 ? contentType.substring(start, end) : contentType.substring(start);
                return charset.trim();
            }
        }
        // With no charset parameter, utf-8 is assumed.
        return "utf-8";
    }

    /**
     * 供 loadUrl 使用的 Header Map，只含当前 App 语言的 Accept-Language。
     */
    public static Map<String, String> getHeaderMap() {
        // A new map is built on each call, so the tag reflects the current app language when a
        // main-frame redirect is reloaded.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", getLanguageTag());
        return headers;
    }
}
