/*
 * Posts a caller-built JSON body to the SDK login path on the given domain, tagging the request
 * with the device uuid and the Android OS type.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.UserTokenResponse

internal suspend fun loginWithUserInfoResponse(
    apiDomain: String,
    uuid: String,
    body: String
): ApiResult<UserTokenResponse> {
    return CoroutineHttp.getInstance().postJson({
        fullUrl = "$apiDomain/api/agent/authserver/v1/sdk_login"
        putHeader("DevSn", uuid)
        putHeader("OsType", "android")
        putJsonBody(body)
    }, UserTokenResponse::class.java)
}
