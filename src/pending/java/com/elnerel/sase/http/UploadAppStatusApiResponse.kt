package com.elnerel.sase.http

import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.TerminalStatusResponse

/**
 * Unlike the other agent calls here, this sends no OsType header; both DevSn and the token come
 * from userInfo.
 */
internal suspend fun uploadAppStatusApiResponse(
    userInfo: SaseUserInfo,
    body: String
): ApiResult<TerminalStatusResponse> {
    return CoroutineHttp.instance.postJson({ request ->
        request.fullUrl = userInfo.apiDomain + "/innerApi/v1/spaController/terminal/ops/updateAppStatus"
        request.putHeader("DevSn", userInfo.sn)
        request.putHeader("Authorization", "Bearer " + userInfo.token)
        request.putJsonBody(body)
    }, TerminalStatusResponse::class.java)
}
