/*
 * Posts the attribute JSON to a URL the caller supplies and parses the PA config reply; unlike the
 * sibling calls, it does not build its URL from apiDomain.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.PAConfigResponse
import com.elnerel.sase.data.SaseUserInfo

internal suspend fun getPaConfigResponse(
    url: String, dataVersion: String, info: SaseUserInfo, attribute: String
): ApiResult<PAConfigResponse> {
    return CoroutineHttp.getInstance()
        .postJson({
            setFullUrl(url)
            putQuery("data_version", dataVersion)
            // defaultOnly is fixed to true on every call.
            putQuery("defaultOnly", "true")
            putHeader("DevSn", info.sn)
            putHeader("Authorization", "Bearer ${info.token}")
            putHeader("OsType", "android")
            putJsonBody(attribute)
        }, PAConfigResponse::class.java)
}
