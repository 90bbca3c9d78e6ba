/*
 * Reports app status by posting a caller-built JSON body to the user's API domain, authorised with
 * the user's token.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.TerminalStatusResponse

internal suspend fun uploadAppStatusApiResponse(
    userInfo: SaseUserInfo,
    body: String
): ApiResult<TerminalStatusResponse> {
    return CoroutineHttp.getInstance().postJson({
        fullUrl = userInfo.apiDomain + "/innerApi/v1/spaController/terminal/ops/updateAppStatus"
        // Unlike the login calls, the serial comes from the user info and no OsType header is set.
        putHeader("DevSn", userInfo.sn)
        putHeader("Authorization", "Bearer " + userInfo.token)
        putJsonBody(body)
    }, TerminalStatusResponse::class.java)
}
