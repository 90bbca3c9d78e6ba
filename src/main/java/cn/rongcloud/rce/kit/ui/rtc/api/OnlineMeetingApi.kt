/*
 * Declares Retrofit suspend endpoints for meeting data: one history query whose query string comes
 * entirely from the caller's map, and one fetch of started and future records taking no arguments.
 */
package cn.rongcloud.rce.kit.ui.rtc.api

import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import io.rong.imkit.model.meeting.OnlineMeetingHistories
import io.rong.imkit.model.meeting.OnlineMeetingRecord
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface OnlineMeetingApi {
    @GET("dgt/meeting/cloud/histories")
    suspend fun requestMeetingHistories(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): ApiResponse<List<OnlineMeetingHistories>>

    @GET("dgt/meeting/cloud/records")
    suspend fun requestMeetingStartAndFutureRecords(
    ): ApiResponse<OnlineMeetingRecord>
}
