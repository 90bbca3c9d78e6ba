package com.brivario.password.service;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseResult;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Security password requests to the rce server.
 */
public interface IPasswordService {

    /** Whether the signed-in user has set a security password: result true or false. */
    String SEC_PASSWORD_SET_STATE = ServerAddressManager.getInstance().getServerAddress().getRceServer()
            + "/rce-app/security-password/state";

    /**
     * Verifies a security password: body {deviceId, os, password (MD5 hex)}; result true when it
     * matches. A wrong password is an error result whose message the screen shows.
     */
    String SEC_PASSWORD_VERIFY = ServerAddressManager.getInstance().getServerAddress().getRceServer()
            + "/rce-app/security-password/verify";

    @GET
    Call<BaseResult<Boolean>> requestSecPwdState(@Url String url);

    @POST
    Call<BaseResult<Boolean>> requestSecPwdvalid(@Url String url, @Body Map<String, Object> args);
}
