/*
 * Declares Retrofit suspend endpoints for the personal smart code. They fetch its custom data,
 * refresh it, refresh the hikVersion variant, submit a scanned code with a string map as the
 * request body, and sign in to the dining hall for a given platform. Every call returns the shared
 * ApiResponse wrapper. Paths are relative to the base URL of whichever Retrofit instance creates
 * the interface.
 */
package cn.rongcloud.rce.kit.ui.me.coroutines.api

import cn.rongcloud.common.bean.ScanOneQrCodeVoInfo
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.rce.kit.ui.me.coroutines.data.CustomOneQrCodeUserData
import cn.rongcloud.rce.kit.ui.me.coroutines.data.HikVersionQrCodeVoInfo
import cn.rongcloud.rce.kit.ui.me.coroutines.data.PersonalSmartCodeData

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface PersonalSmartCodeApi {
    /**
     * 获取个人智能码数据
     */
    @POST("rce-app/oneQrCodeAccess/queryCustomData")
    suspend fun getPersonalSmartCodeData(): ApiResponse<CustomOneQrCodeUserData>

    /**
     * 刷新个人智能码数据
     */
    @POST("rce-app/oneQrCodeAccess/refresh")
    suspend fun refreshPersonalSmartCodeData(): ApiResponse<PersonalSmartCodeData>

    /**
     * 扫描智能码
     */
    @POST("rce-app/oneQrCodeAccess/scan")
    suspend fun scanSmartCode(@Body params: Map<String, String>): ApiResponse<ScanOneQrCodeVoInfo>

    /**
     * 刷新海康版本二维码
     */
    @POST("rce-app/oneQrCodeAccess/refresh/hikVersion")
    suspend fun hiKQrCode(): ApiResponse<HikVersionQrCodeVoInfo>

    /**
     * 单点登录食堂
     */
    @GET("rce-app/oneQrCodeAccess/ssoLoginDiningHall/{platform}")
    suspend fun ssoLoginDiningHall(@Path("platform")platform:String): ApiResponse<Any>
}
