/*
 * Declares the Retrofit POST endpoints for job tags: one returns a list of label entries for a
 * paging body, the other submits a personal label application given as a string map.
 */
package cn.rongcloud.rce.kit.ui.jobtag.api

import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import io.rong.imkit.model.response.JobTagAllNameRepo
import retrofit2.http.Body
import retrofit2.http.POST

interface IUserTagApi {

    @POST("rce-app/post-label/app/pageQueryPostLabelData")
    suspend fun requestPageQueryPostLabelData(@Body body: PageQueryPostLabelBody): ApiResponse<List<JobTagAllNameRepo>>

    @POST("rce-app/post-label/app/submitPersonalPostLabelApply")
    suspend fun requestJobTagApply(@Body map: Map<String, String>): ApiResponse<*>
}
