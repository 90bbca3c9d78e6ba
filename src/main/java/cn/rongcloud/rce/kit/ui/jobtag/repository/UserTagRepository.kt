/*
 * Wraps each job-tag call in the inherited executeHttp block and returns the ApiResponse it
 * yields. The Retrofit service is fetched from Api.service inside each block instead of being kept
 * in a field.
 */
package cn.rongcloud.rce.kit.ui.jobtag.repository

import cn.rongcloud.common.net.kotlin.Api
import cn.rongcloud.common.net.kotlin.base.BaseRepository
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.rce.kit.ui.jobtag.api.IUserTagApi
import cn.rongcloud.rce.kit.ui.jobtag.api.PageQueryPostLabelBody
import io.rong.imkit.model.response.JobTagAllNameRepo

class UserTagRepository: BaseRepository() {

    /**
     * Suspends until the label query completes; the body is passed on to the endpoint exactly as
     * the caller built it.
     */
    suspend fun requestPageQueryPostLabelData(body:PageQueryPostLabelBody):ApiResponse<List<JobTagAllNameRepo>> {
        return executeHttp {
            Api.service(IUserTagApi::class.java)
                .requestPageQueryPostLabelData(body)
        }
    }

    /**
     * Passes the caller's map on as the request body, so the caller decides which keys the server
     * receives.
     */
    suspend fun requestJobTagApply(map:Map<String,String>):ApiResponse<*> {
        return executeHttp {
            Api.service(IUserTagApi::class.java)
                .requestJobTagApply(map)
        }
    }

}
