package com.elnerel.sase.http

import com.elnerel.sase.data.NacResponse
import com.elnerel.sase.data.SaseUserInfo

/**
 * apiDomain is joined to the path with no separator, so a trailing slash on it gives a double
 * slash.
 */
internal suspend fun getWifiListResponse(
    userInfo: SaseUserInfo,
    dataVersion: String
): ApiResult<NacResponse> {
    return CoroutineHttp.instance.get({ request ->
        request.fullUrl = userInfo.apiDomain + "/api/agent/v1/nac/wifi/list"
        request.putQuery("data_version", dataVersion)
        request.putHeader("Authorization", "Bearer " + userInfo.token)
        request.putHeader("OsType", "android")
        request.putQuery("account_version", "v2")
    }, NacResponse::class.java)
}
