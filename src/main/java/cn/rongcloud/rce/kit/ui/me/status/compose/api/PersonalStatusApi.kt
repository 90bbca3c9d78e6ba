/*
 * Retrofit interface for work-status endpoints; both suspend calls return ApiResponse-wrapped
 * lists, with relative paths resolved against the creating Retrofit instance's base URL.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.api

import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import io.rong.imkit.model.AutoReplyModel
import io.rong.imkit.model.PersonalStatusModel
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Retrofit substitutes recordId into the path, so 5 requests .../getWorkStatusReplyList/5.
 */
interface PersonalStatusApi {
    /**
     * 自动回复列表
     */
    @GET("rce-app/workStatusRecord/getWorkStatusReplyList/{recordId}")
    suspend fun getAutoReplyList(@Path("recordId") recordId: Int): ApiResponse<List<AutoReplyModel>>

    // 服务端返回的status列表
    @GET("rce-app/workStatusRecord/getStatusList")
    suspend fun getMyPersonalStatusListFromServer(): ApiResponse<List<PersonalStatusModel>>
}
