/*
 * Posts a caller-built JSON login body to the domain carried in the third-party parameters and
 * parses the reply as ThirdInfoResonse.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.ThirdInfoParam
import com.elnerel.sase.data.ThirdInfoResonse

internal suspend fun loginWithThirdInfoResponse(
    thirdInfoParam: ThirdInfoParam,
    uuid: String,
    body: String
): ApiResult<ThirdInfoResonse> {
    return CoroutineHttp.getInstance().postJson({
        fullUrl = "${thirdInfoParam.apiDomain}/api/agent/v1/login"
        // The caller's uuid is sent as the device serial header.
        putHeader("DevSn", uuid)
        putHeader("OsType", "android")
        putJsonBody(body)
    }, ThirdInfoResonse::class.java)
}
