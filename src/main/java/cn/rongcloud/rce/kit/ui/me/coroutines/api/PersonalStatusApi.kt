/*
 * Declares two suspend Retrofit GET calls for work status. One fetches the auto-reply list for a
 * single status record, whose id fills the recordId path segment. The other fetches the user's own
 * status list. Both return lists wrapped in ApiResponse.
 */
package cn.rongcloud.rce.kit.ui.me.coroutines.api

import cn.rongcloud.common.net.kotlin.bean.ApiResponse

import io.rong.imkit.model.AutoReplyModel
import io.rong.imkit.model.PersonalStatusModel

import retrofit2.http.GET
import retrofit2.http.Path

interface PersonalStatusApi {
    /**
     * 获取自动回复列表
     */
    @GET("rce-app/workStatusRecord/getWorkStatusReplyList/{recordId}")
    suspend fun getAutoReplyList(@Path("recordId") recordId: Int): ApiResponse<List<AutoReplyModel>>

    /**
     * 从服务器获取我的状态列表
     */
    @GET("rce-app/workStatusRecord/getStatusList")
    suspend fun getMyPersonalStatusListFromServer(): ApiResponse<List<PersonalStatusModel>>
}
