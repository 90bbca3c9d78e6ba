/*
 * Each method gets the OnlineMeetingApi service from Api and runs its call inside BaseRepository's
 * executeHttp, returning the ApiResponse that executeHttp produces. The class keeps no state
 * between calls.
 */
package cn.rongcloud.rce.kit.ui.rtc.repository

import cn.rongcloud.common.net.kotlin.Api
import cn.rongcloud.common.net.kotlin.base.BaseRepository
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.rce.kit.ui.rtc.api.OnlineMeetingApi
import io.rong.imkit.model.meeting.OnlineMeetingHistories
import io.rong.imkit.model.meeting.OnlineMeetingRecord

/**
 * 在线会议数据仓库：我的会议（进行中和即将开始）与历史会议。两者都是网关（dgt）接口，
 * 所以配 Api.service 与 executeHttp。
 */
class OnlineMeetingRepository : BaseRepository() {

    /**
     * 进行中与即将开始的会议
     */
    suspend fun requestMeetingStartAndFutureRecords(): ApiResponse<OnlineMeetingRecord> {
        return executeHttp {
            Api.service(OnlineMeetingApi::class.java).requestMeetingStartAndFutureRecords()
        }
    }

    /**
     * 历史会议，分页参数 pageNum、pageSize
     */
    suspend fun requestMeetingHistories(params: Map<String, Any>): ApiResponse<List<OnlineMeetingHistories>> {
        // params is passed on unchanged, so the caller sets the paging keys.
        return executeHttp {
            Api.service(OnlineMeetingApi::class.java).requestMeetingHistories(params)
        }
    }
}
