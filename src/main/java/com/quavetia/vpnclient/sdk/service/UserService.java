/*
 * Retrofit declaration of two POST endpoints on the client API server: one fetches the key used to
 * encrypt data, the other logs in. The leading slash makes each path resolve from the host root,
 * whatever path the base URL has.
 */
package com.quavetia.vpnclient.sdk.service;

import com.quavetia.vpnclient.sdk.model.EncryptedKeyResp;
import com.quavetia.vpnclient.sdk.model.HttpResp;
import com.quavetia.vpnclient.sdk.model.UserLoginResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface UserService {

    /**
     * 获取加密数据时使用的密钥
     */
    @POST("/snow-api/oauthext/get_key")
    Call<HttpResp<EncryptedKeyResp>> getKey();

    /**
     * 登录
     */
    @POST("/snow-api/oauth/token")
    Call<HttpResp<UserLoginResp>> loginByUserPass(@QueryMap Map<String, Object> map);
}
