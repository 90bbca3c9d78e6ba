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

    public Retrofit getRetrofit() {
        if (this.retrofit == null) {
            OkHttpClient client = (new OkHttpClient.Builder()).connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).build();
            this.retrofit = (new Retrofit.Builder()).baseUrl(LocalStorage.getClientApiServer()).client(client).addConverterFactory(GsonConverterFactory.create()).build();
        }

        return this.retrofit;
    }
}
