package com.elnerel.sase.http

import com.elnerel.sase.data.ThirdInfoParam
import com.elnerel.sase.data.ThirdInfoResonse

/**
 * Sends no Authorization header: the device is identified only by the uuid in the DevSn header.
 */
internal suspend fun loginWithThirdInfoResponse(
    thirdInfoParam: ThirdInfoParam,
    uuid: String,
    body: String
): ApiResult<ThirdInfoResonse> {
    return CoroutineHttp.instance.postJson({ request ->
        request.fullUrl = "${thirdInfoParam.apiDomain}/api/agent/v1/login"
        request.putHeader("DevSn", uuid)
        request.putHeader("OsType", "android")
        request.putJsonBody(body)
    }, ThirdInfoResonse::class.java)
}
