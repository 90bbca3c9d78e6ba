package cn.rongcloud.common.net.interceptor;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the cookies a server sets (Set-Cookie) for the next requests to that server, which
 * AddCookiesInterceptor sends and HttpClientHelper.getCookie hands to web views.
 */
public class ResponseSetCookieIntercepter implements Interceptor {

    /**
     * The store is the app-wide MMKV cookie space, so the context is not needed to reach it.
     */
    public ResponseSetCookieIntercepter(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        List<String> setCookies = response.headers("Set-Cookie");
        if (!setCookies.isEmpty()) {
            CookieStoreHelper.save(request.url(), setCookies);
        }
        return response;
    }
}
