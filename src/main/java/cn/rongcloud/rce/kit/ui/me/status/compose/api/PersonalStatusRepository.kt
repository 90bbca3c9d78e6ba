/*
 * Repository that fetches auto-replies and statuses by obtaining a PersonalStatusApi service
 * through Api.service and running each request inside BaseRepository's executeHttp block.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.api

import cn.rongcloud.common.net.kotlin.Api
import cn.rongcloud.common.net.kotlin.base.BaseRepository
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import io.rong.imkit.model.AutoReplyModel
import io.rong.imkit.model.PersonalStatusModel

class PersonalStatusRepository : BaseRepository() {
    /**
     * Passes recordId through unchanged and returns whatever executeHttp yields for that call.
     */
    suspend fun getAutoReplyList(recordId: Int): ApiResponse<List<AutoReplyModel>> {
        return executeHttp {
            Api.service(PersonalStatusApi::class.java).getAutoReplyList(recordId)
        }
    }

    suspend fun getMyPersonalStatusListFromServer(): ApiResponse<List<PersonalStatusModel>> {
        return executeHttp {
            Api.service(PersonalStatusApi::class.java).getMyPersonalStatusListFromServer()
        }
    }
}
