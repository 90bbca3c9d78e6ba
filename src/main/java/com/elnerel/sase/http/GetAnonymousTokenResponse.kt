/*
 * Requests an anonymous token from the auth server with an HMAC-signed JSON POST and returns the
 * parsed AnonyTokenResponse wrapped in ApiResult.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.AnonyTokenResponse

internal suspend fun getAnonymousTokenResponse(
    apiDomain: String,
    signStr: String,
    dateGMT: String?,
    bodyInfo: String
): ApiResult<AnonyTokenResponse> {
    return CoroutineHttp.getInstance()
        .postJson({
            setFullUrl("$apiDomain/innerApi/v1/spa/authServer/anonymousToken")
            putHeader("OsType", "android")
            // HMAC-signed request: the signature is computed by the caller over the date and body
            putHeader("X-HMAC-ALGORITHM", "hmac-sha256")
            putHeader("X-HMAC-ACCESS-KEY", "YOUR_ACCESS_KEY")
            putHeader("X-HMAC-SIGNATURE", signStr)
            // dateGMT must not be null, because !! throws otherwise, and it should be the same
            // date string the caller signed.
            putHeader("Date", dateGMT!!)
            putJsonBody(bodyInfo)
        }, AnonyTokenResponse::class.java)
}
