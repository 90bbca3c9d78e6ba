/*
 * Retrofit endpoints for avatar accessories: a GET that lists them by mdmCode and a POST that
 * wears or removes one, each returning ApiResponse.
 */
package cn.rongcloud.pendant.api

import cn.rongcloud.common.bean.PendantsListBean
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface IPendantsService {
    /**
     * 根据 mdmCode 查询头饰列表
     */
    @GET("rce-app/avatarAccessory/app/list")
    suspend fun requestMyPendantsList(@Query("mdmCode") mdmCode: String?): ApiResponse<PendantsListBean>

    /**
     * 戴/取下 头饰
     */
    @POST("rce-app/avatarAccessory/app/wear")
    suspend fun requestWearOrNoPendant(@Body map: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Boolean>
}
