/*
 * Suspend layer between the view model and IPendantsService: each method gets the service from
 * Api.service and runs the call inside the inherited executeHttp.
 */
package cn.rongcloud.pendant.repository

import cn.rongcloud.common.bean.PendantsListBean
import cn.rongcloud.common.net.kotlin.Api
import cn.rongcloud.common.net.kotlin.base.BaseRepository
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.pendant.api.IPendantsService

class PendantRepository : BaseRepository() {

    /**
     * 根据 mdmCode 查询头饰列表
     */
    suspend fun requestMyPendantsList(mdmCode: String?): ApiResponse<PendantsListBean> {
        // A null mdmCode is passed through; Retrofit leaves a null query parameter out of the URL.
        return executeHttp { Api.service(IPendantsService::class.java).requestMyPendantsList(mdmCode) }
    }

    /**
     * 戴/取下
     */
    suspend fun requestWearOrNoPendant(map: Map<String, Any>): ApiResponse<Boolean> {
        // The map is sent unchanged as the request body.
        return executeHttp { Api.service(IPendantsService::class.java).requestWearOrNoPendant(map) }
    }
}
