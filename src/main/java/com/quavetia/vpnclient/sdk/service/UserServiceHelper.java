/*
 * Sends UserService requests asynchronously. Each method gets a fresh UserService proxy from
 * RetrofitManager's current Retrofit, so a changed server address is followed, then enqueues the
 * call. Its handler stops early on an unsuccessful HTTP status, a missing body or a null code.
 * Network failures reach onFailure, which takes no action.
 */
package com.quavetia.vpnclient.sdk.service;

import com.quavetia.vpnclient.sdk.model.EncryptedKeyResp;
import com.quavetia.vpnclient.sdk.model.HttpResp;
import com.quavetia.vpnclient.sdk.model.UserLoginResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public enum  UserServiceHelper {
    INSTANCE;
    /**
     * The proxy is created on each call from whatever Retrofit RetrofitManager holds at that
     * moment.
     */
    public UserService getUserService() {
        return RetrofitManager.INSTANCE.getRetrofit().create(UserService.class);
    }

    public void getKey() {
        Call<HttpResp<EncryptedKeyResp>> call = getUserService().getKey();
        // enqueue runs the request off the calling thread; on Android, Retrofit delivers
        // onResponse and onFailure on the main thread.
        call.enqueue(new Callback<HttpResp<EncryptedKeyResp>>() {
            @Override
            public void onResponse(retrofit2.Call<HttpResp<EncryptedKeyResp>> call, Response<HttpResp<EncryptedKeyResp>> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().code == null) {
                    return;
                }
                response.body().code.intValue();
            }

            @Override
            public void onFailure(retrofit2.Call<HttpResp<EncryptedKeyResp>> call, Throwable t) {
            }
        });
    }

    /**
     * Each entry of map becomes a URL query parameter of the POST; a null value in the map makes
     * Retrofit reject the call.
     */
    public void loginByUserPass(Map<String, Object> map) {
        Call<HttpResp<UserLoginResp>> call = getUserService().loginByUserPass(map);

        call.enqueue(new Callback<HttpResp<UserLoginResp>>() {
            @Override
            public void onResponse(retrofit2.Call<HttpResp<UserLoginResp>> call, Response<HttpResp<UserLoginResp>> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().code == null) {
                    return;
                }
                response.body().code.intValue();
            }

            @Override
            public void onFailure(retrofit2.Call<HttpResp<UserLoginResp>> call, Throwable t) {
            }
        });
    }
}
