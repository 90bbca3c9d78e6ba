/*
 * Declares Retrofit POST calls for wallet red-packet authorization and payment: fetching an auth
 * sign, uploading the bound auth code, fetching a pay sign and querying pay status. Each call's
 * @Url defaults to a companion constant, so the full address is given per request, and each reply
 * arrives wrapped in BaseResult.
 */
package com.brivario.teamslib.pay

import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.net.client.BaseResult
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * 关于支付的方法
 */
interface IPayService {

    /**
     * Each address is the configured RCE server plus a fixed path, read once when the companion
     * initializes, so a later server address change does not reach these constants.
     */
    companion object {
        val AUTH_SIGN_GET =
            ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/wallet/red/packet/oauth/sign"
        val AUTH_SIGN_UPLOAD =
            ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/wallet/red/packet/oauth/bind"
        val PAY_SIGN_GET =
            ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/wallet/red/packet/pay/sign"
        val PAY_STATUS =
            ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/wallet/red/packet/pay/status"
    }

    @POST
    fun requsetAuthInfo(@Url url: String = AUTH_SIGN_GET): Call<BaseResult<SKBindInfo>>

    /**
     * The body map may carry null values; the other calls take maps with non-null values.
     */
    @POST
    fun uploadAuthCode(
        @Url url: String = AUTH_SIGN_UPLOAD,
        @Body map: Map<String, String?>
    ): Call<BaseResult<Any>>

    /**
     * 请求签名信息
     * @param url 请求的地址
     * @param map 请求参数
     */
    @POST
    fun requsetPayInfo(@Url url: String = PAY_SIGN_GET, @Body map: Map<String, Any>): Call<BaseResult<SKPayInfo>>

    /**
     * 请求用户支付状态
     */
    @POST
    fun authPayStatus(@Url url: String = PAY_STATUS, @Body map: Map<String, String>): Call<BaseResult<String>>

}
