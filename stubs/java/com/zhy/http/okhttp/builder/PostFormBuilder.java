// Stand-in for okhttputils' com.zhy.http.okhttp.builder.PostFormBuilder: a form POST (here with an empty form)
// to a URL.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostFormBuilder {

    private String mUrl;

    public PostFormBuilder url(String url) {
        mUrl = url;
        return this;
    }

    public RequestCall build() {
        Request request = new Request.Builder().url(mUrl).post(new FormBody.Builder().build()).build();
        return new RequestCall(request, 0);
    }
}
