package com.elnerel.sase.http

import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.UserAttrResponse

internal suspend fun uploadFilesApiResponse(
    userInfo: SaseUserInfo,
    json: String
): ApiResult<UserAttrResponse> {
    return CoroutineHttp.instance.postJson({ request ->
        request.fullUrl = "${userInfo.apiDomain}/api/agent/cts/device/create_run_log"
        request.putHeader("DevSn", userInfo.sn)
        // The serial and OS type are each sent three ways: as a camel-case header, a snake-case
        // header and a cookie.
        request.putHeader("dev_sn", userInfo.sn)
        // An empty token drops the Authorization header instead of sending a bare Bearer prefix.
        if (userInfo.token.isNotEmpty()) {
            request.putHeader("Authorization", "Bearer " + userInfo.token)
        }
        request.putHeader("Cookie", "devSerialId=" + userInfo.sn + "; osType=android")
        request.putHeader("OsType", "android")
        request.putHeader("os_type", "android")
        request.putHeader("corp_code", userInfo.corpCode)
        request.putJsonBody(json)
    }, UserAttrResponse::class.java)
}
