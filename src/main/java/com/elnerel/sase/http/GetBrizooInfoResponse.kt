/*
 * Fetches the brizoo config for a logged-in user with a bearer-token GET, sending the caller's
 * data version as a query parameter, and parses the reply as GlobalResponse.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.GlobalResponse
import com.elnerel.sase.data.SaseUserInfo

internal suspend fun getBrizooInfoResponse(
    info: SaseUserInfo, dataVersion: String
): ApiResult<GlobalResponse> {
    return CoroutineHttp.getInstance()
        .get({
            setFullUrl("${info.apiDomain}/api/agent/v1/configs/brizoo")
            putQuery("data_version", dataVersion)
            putHeader("Authorization", "Bearer ${info.token}")
            putHeader("OsType", "android")
        }, GlobalResponse::class.java)
}
