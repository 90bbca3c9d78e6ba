/*
 * Sends each request whose "domain" header holds a non-empty URL to that URL's scheme, host and
 * port. The path, query, method, headers and body are kept. Requests without the header pass
 * through unchanged.
 */
package com.quavetia.vpnclient.sdk.api;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Redirects a request to the scheme, host and port given in its "domain" header.
 */
public class DomainSwitchInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(buildRequest(chain));
    }

    public Request buildRequest(Chain chain) {
        Request request = chain.request();
        HttpUrl base = request.url();
        String domainValue = request.header("domain");
        if (domainValue != null && domainValue.length() > 0) {
            // 匹配获得新的BaseUrl
            HttpUrl newBaseUrl = HttpUrl.parse(domainValue);
            HttpUrl newFullUrl = base
                    .newBuilder()
                    .scheme(newBaseUrl.scheme())
                    .host(newBaseUrl.host())
                    .port(newBaseUrl.port())
                    .build();
            Request.Builder newRequestBuilder = request.newBuilder();
            newRequestBuilder.url(newFullUrl);
            request = newRequestBuilder.build();
        }
        return request;
    }
}
