package cn.rongcloud.common.net.interceptor;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the cookies kept by ResponseSetCookieIntercepter for the request's server (the login
 * session among them) in a Cookie header. A Cookie header the caller set itself is left alone.
 */
public class AddCookiesInterceptor implements Interceptor {

    /**
     * The store is the app-wide MMKV cookie space, so the context is not needed to reach it.
     */
    public AddCookiesInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Cookie") == null) {
            String cookie = CookieStoreHelper.load(request.url());
            if (!TextUtils.isEmpty(cookie)) {
                request = request.newBuilder().header("Cookie", cookie).build();
            }
        }
        return chain.proceed(request);
    }
}
