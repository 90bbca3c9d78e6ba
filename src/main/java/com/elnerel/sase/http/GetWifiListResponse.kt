/*
 * Fetches the user's Wi-Fi list with a GET to the user's API domain. The token goes in a Bearer
 * header, and the data version plus a fixed account version go as query parameters.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.NacResponse
import com.elnerel.sase.data.SaseUserInfo

internal suspend fun getWifiListResponse(
    userInfo: SaseUserInfo,
    dataVersion: String
): ApiResult<NacResponse> {
    return CoroutineHttp.getInstance().get({
        fullUrl = userInfo.apiDomain + "/api/agent/v1/nac/wifi/list"
        putQuery("data_version", dataVersion)
        putHeader("Authorization", "Bearer " + userInfo.token)
        putHeader("OsType", "android")
        putQuery("account_version", "v2")
    }, NacResponse::class.java)
}
