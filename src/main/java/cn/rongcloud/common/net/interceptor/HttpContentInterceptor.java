package cn.rongcloud.common.net.interceptor;

import cn.rongcloud.common.util.log.SLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Writes each request and response, headers and body, to the HTTP log (debug builds add it).
 */
public class HttpContentInterceptor implements Interceptor {

    private static final String TAG = "HttpContentInterceptor";

    private final HttpLoggingInterceptor loggingInterceptor =
            new HttpLoggingInterceptor(message -> SLog.d("Teams-HttpRequest", TAG, message));

    public HttpContentInterceptor() {
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return loggingInterceptor.intercept(chain);
    }
}
