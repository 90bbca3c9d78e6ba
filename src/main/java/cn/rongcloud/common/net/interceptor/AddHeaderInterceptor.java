package cn.rongcloud.common.net.interceptor;

import android.text.TextUtils;

import cn.rongcloud.web.WebViewHeaderDealUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers every app request carries: the content type the client sends (for requests
 * that do not set one) and the app language (Accept-Language, e.g. zh-CN or en-US).
 */
public class AddHeaderInterceptor implements Interceptor {

    private final String contentType;

    public AddHeaderInterceptor(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if (!TextUtils.isEmpty(contentType) && request.header("Content-Type") == null) {
            builder.header("Content-Type", contentType);
        }
        if (request.header("Accept-Language") == null) {
            builder.header("Accept-Language", WebViewHeaderDealUtil.getLanguageTag());
        }
        return chain.proceed(builder.build());
    }
}
