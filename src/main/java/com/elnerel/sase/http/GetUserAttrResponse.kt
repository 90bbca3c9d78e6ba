/*
 * Posts the attribute JSON to the attributes endpoint under apiDomain with bearer-token and DevSn
 * headers and parses UserAttrResponse; it differs from getPaConfigResponse only in its fixed URL
 * and lack of defaultOnly.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.UserAttrResponse

internal suspend fun getUserAttrResponse(
    info: SaseUserInfo,
    dataVersion: String,
    attribute: String
): ApiResult<UserAttrResponse> {
    return CoroutineHttp.getInstance()
        .postJson({
            setFullUrl("${info.apiDomain}/api/agent/v1/attributes")
            putQuery("data_version", dataVersion)
            putHeader("DevSn", info.sn)
            putHeader("Authorization", "Bearer ${info.token}")
            putHeader("OsType", "android")
            putJsonBody(attribute)
        }, UserAttrResponse::class.java)
}
