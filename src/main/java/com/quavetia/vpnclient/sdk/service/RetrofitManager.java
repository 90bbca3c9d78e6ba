/*
 * Builds and caches one Retrofit client pointed at the client API server address stored in
 * LocalStorage. The stored address is read on every call, and the client is rebuilt with a new
 * OkHttpClient and Gson converter whenever that address differs from the cached base URL, so
 * callers follow a change of server.
 */
package com.quavetia.vpnclient.sdk.service;

import com.quavetia.vpnclient.sdk.LocalStorage;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public enum RetrofitManager {
    INSTANCE;

    private static final int TIME_OUT = 30;
    private Retrofit retrofit;
    private String baseUrl;

    public Retrofit getRetrofit() {
        String server = LocalStorage.getClientApiServer();
        // The first call and any change of stored server trigger a rebuild; a null server throws
        // here before any rebuild.
        if (this.retrofit == null || !server.equals(this.baseUrl)) {
            OkHttpClient client = (new OkHttpClient.Builder()).connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).build();
            this.retrofit = (new Retrofit.Builder()).baseUrl(server).client(client).addConverterFactory(GsonConverterFactory.create()).build();
            this.baseUrl = server;
        }

        return this.retrofit;
    }
}
