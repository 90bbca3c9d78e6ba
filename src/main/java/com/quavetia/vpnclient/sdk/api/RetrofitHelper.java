/*
 * Holds one shared Retrofit client for the SDK's web API and wraps its asynchronous calls so
 * callers get callbacks instead of raw responses. The enum constructor builds the OkHttp client,
 * with the domain-switching interceptor and 30-second connect, read and write timeouts, and the
 * UserService proxy; build() hands that proxy out. Callers take a Call from the proxy and pass it
 * to http, httpDetails or httpString. These enqueue the call, log the URL and result, and route
 * the unwrapped data, the failing model or the raw body text to the given consumers.
 */
package com.quavetia.vpnclient.sdk.api;

import androidx.core.util.Consumer;

import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.common.ResponseModel;
import com.quavetia.vpnclient.sdk.util.Logger;
import com.quavetia.vpnclient.sdk.util.Notify;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public enum RetrofitHelper {

    INSTANCE;

    // 超时时长，单位：秒
    private final static int TIME_OUT = 30;

    /**
     * Replaced each time getService runs; build() returns whatever was assigned last.
     */
    private UserService service;

    /**
     * Runs once, when INSTANCE is first used, so the base URL is read from SnowCloudApplication at
     * that moment.
     */
    RetrofitHelper() {
        this.getService();
    }

    /**
     * Rebuilds both client and proxy, so calling it again picks up a changed web API address.
     * Calls already created from the previous proxy keep its client and base URL.
     */
    public void getService() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new DomainSwitchInterceptor())
                // 超时时长设置
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SnowCloudApplication.INSTANCE.getWebApiAddress())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create()).build();
        service = retrofit.create(UserService.class);
    }


    public UserService build() {
        return service;
    }

    /**
     * 请求数据
     *
     * @param call
     * @param success
     * @param <T>
     */
    public <T> void http(Call<ResponseModel<T>> call, Consumer<T> success) {
        // With no error callback, a null body, a non-200 code or a transport failure is only
        // logged and success is never called.
        this.http(call, success, null);
    }

    /**
     * 请求数据
     *
     * @param call
     * @param success
     * @param error
     * @param <T>
     */
    public <T> void http(Call<ResponseModel<T>> call, Consumer<T> success, Notify error) {
        // Retrofit delivers these callbacks on its callback executor, which on Android is the main
        // thread by default, so both consumers run there.
        call.enqueue(new Callback<ResponseModel<T>>() {
            @Override
            public void onResponse(Call<ResponseModel<T>> call, Response<ResponseModel<T>> response) {
                SnowXLog.writeFileLog(RetrofitHelper.class, "http:请求接口：" + response.raw().request().url(), SnowCloudApplication.INSTANCE.isOpenDebugLog);

                ResponseModel<T> result = response.body();
                // Retrofit gives a null body for non-2xx HTTP statuses, and that case is handled
                // like a failed call.
                if (result == null) {
                    SnowXLog.writeFileLog(RetrofitHelper.class, "http:网络响应错误，URL=" + response.raw().request().url(), SnowCloudApplication.INSTANCE.isOpenDebugLog);
                    SnowXLog.writeFileLog(RetrofitHelper.class, "http:" + response.toString(), SnowCloudApplication.INSTANCE.isOpenDebugLog);
                    if (error != null) {
                        error.callback();
                    }
                    return;
                }
                SnowXLog.writeFileLog(RetrofitHelper.class, "http:请求结果：" + result.toString(), SnowCloudApplication.INSTANCE.isOpenDebugLog);
                // The code inside the body decides the outcome, not the HTTP status. An HTTP 200
                // whose model code is 401 goes to error, while a model code of 200 passes
                // getData(), which may be null, to success.
                if (result.getCode() != 200) {
                    if (error != null) {
                        error.callback();
                    }
                } else {
                    T data = result.getData();
                    success.accept(data);
                }
            }

            @Override
            public void onFailure(Call<ResponseModel<T>> call, Throwable t) {
                Logger.e("请求失败", t);
                if (error != null) {
                    error.callback();
                }
            }
        });
    }

    /**
     * 请求数据
     *
     * @param call
     * @param success
     * @param error
     * @param <T>
     */
    public <T> void httpDetails(Call<ResponseModel<T>> call, Consumer<T> success, Consumer<ResponseModel<T>> error) {
        // Without finallyCallback, a null body or a transport failure reaches neither consumer.
        this.httpDetails(call, success, error, null);
    }


    /**
     * 请求数据
     *
     * @param call
     * @param success
     * @param error
     * @param finallyCallback
     * @param <T>
     */
    public <T> void httpDetails(Call<ResponseModel<T>> call, Consumer<T> success, Consumer<ResponseModel<T>> error, Notify finallyCallback) {
        // Unlike http, error receives the whole ResponseModel so callers can read its code. It is
        // invoked without a null check, so a non-null error must be passed.
        call.enqueue(new Callback<ResponseModel<T>>() {
            @Override
            public void onResponse(Call<ResponseModel<T>> call, Response<ResponseModel<T>> response) {
                SnowXLog.writeFileLog(RetrofitHelper.class, "http:请求接口：" + response.raw().request().url(), SnowCloudApplication.INSTANCE.isOpenDebugLog);

                ResponseModel<T> result = response.body();
                if (result == null) {
                    SnowXLog.writeFileLog(RetrofitHelper.class, "http:网络响应错误，URL=" + response.raw().request().url(), SnowCloudApplication.INSTANCE.isOpenDebugLog);
                    SnowXLog.writeFileLog(RetrofitHelper.class, "http:" + response.toString(), SnowCloudApplication.INSTANCE.isOpenDebugLog);
                    // finallyCallback runs only on a null body or a transport failure. It never
                    // runs after success or error.
                    if (finallyCallback != null) {
                        finallyCallback.callback();
                    }
                    return;
                }
                SnowXLog.writeFileLog(RetrofitHelper.class, "http:请求结果：" + result.toString(), SnowCloudApplication.INSTANCE.isOpenDebugLog);
                if (result.getCode() != 200) {
                    error.accept(result);
                } else {
                    T data = result.getData();
                    success.accept(data);
                }
            }

            @Override
            public void onFailure(Call<ResponseModel<T>> call, Throwable t) {
                Logger.e("请求失败", t);
                if (finallyCallback != null) {
                    finallyCallback.callback();
                }
            }
        });
    }

    /**
     * String格式数据
     *
     * @param call
     * @param success
     */
    public void httpString(Call<ResponseBody> call, Consumer<String> success) {
        // Hands over the body as text without the ResponseModel wrapper, which fits calls such as
        // myip. A null body, a read error and a transport failure are only logged, and success is
        // not called.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                SnowXLog.writeFileLog(RetrofitHelper.class, "http:请求接口：" + response.raw().request().url(), SnowCloudApplication.INSTANCE.isOpenDebugLog);
                try {
                    if (response.body() != null) {
                        // string() reads the whole body and closes it, so it can be consumed once.
                        // An exception thrown inside success is caught and logged by the same
                        // catch.
                        String responseString = response.body().string();
                        success.accept(responseString);
                    }
                } catch (Exception e) {
                    Logger.e("请求失败", e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.e("请求失败", t);
            }
        });
    }


}
