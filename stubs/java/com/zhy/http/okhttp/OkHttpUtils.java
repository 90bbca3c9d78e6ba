// Stand-in for okhttputils' com.zhy.http.okhttp.OkHttpUtils: builds requests and runs them on the served okhttp
// client, handing results to the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OkHttpUtils {

    private static volatile OkHttpUtils sInstance;

    private final OkHttpClient mOkHttpClient;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils(OkHttpClient client) {
        mOkHttpClient = client != null ? client : new OkHttpClient();
    }

    public static OkHttpUtils getInstance() {
        if (sInstance == null) {
            synchronized (OkHttpUtils.class) {
                if (sInstance == null) {
                    sInstance = new OkHttpUtils(null);
                }
            }
        }
        return sInstance;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * A form POST.
     */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /**
     * Runs the call in the background. A failed, cancelled or non-2xx answer goes to onError; otherwise the response
     * is parsed by the callback on the network thread and the result goes to onResponse. onError and onResponse run
     * on the main thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(final RequestCall requestCall, final Callback callback) {
        final Callback cb = callback != null ? callback : Callback.CALLBACK_DEFAULT;
        final int id = requestCall.getId();
        requestCall.getCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFail(call, e, cb, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        sendFail(call, new IOException("Canceled!"), cb, id);
                        return;
                    }
                    if (!cb.validateReponse(response, id)) {
                        sendFail(call, new IOException("request failed , reponse's code is : " + response.code()),
                                cb, id);
                        return;
                    }
                    Object result = cb.parseNetworkResponse(response, id);
                    mMainHandler.post(() -> cb.onResponse(result, id));
                } catch (Exception e) {
                    sendFail(call, e, cb, id);
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    @SuppressWarnings("rawtypes")
    private void sendFail(final Call call, final Exception e, final Callback callback, final int id) {
        mMainHandler.post(() -> callback.onError(call, e, id));
    }
}
