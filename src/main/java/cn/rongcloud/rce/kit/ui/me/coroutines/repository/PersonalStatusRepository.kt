/*
 * Gives coroutine callers two suspend requests on PersonalStatusApi, the auto-reply list for a
 * record id and the user's personal status list. Each runs inside executeHttp from BaseRepository
 * and returns an ApiResponse. No state is kept, so the calls need no order.
 */
package cn.rongcloud.rce.kit.ui.me.coroutines.repository

import cn.rongcloud.common.net.kotlin.Api
import cn.rongcloud.common.net.kotlin.base.BaseRepository
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.rce.kit.ui.me.coroutines.api.PersonalStatusApi
import io.rong.imkit.model.AutoReplyModel
import io.rong.imkit.model.PersonalStatusModel

/**
 * 个人状态数据仓库
 */
class PersonalStatusRepository : BaseRepository() {
    /**
     * 获取自动回复列表
     */
    suspend fun getAutoReplyList(recordId: Int): ApiResponse<List<AutoReplyModel>> {
        return executeHttp {
            // recordId is passed to the API unchanged, with no range check here.
            Api.service(PersonalStatusApi::class.java).getAutoReplyList(recordId)
        }
    }

    /**
     * 获取服务器上的个人状态列表
     */
    suspend fun getMyPersonalStatusListFromServer(): ApiResponse<List<PersonalStatusModel>> {
        return executeHttp {
            Api.service(PersonalStatusApi::class.java).getMyPersonalStatusListFromServer()
        }
    }
}
