/*
 * Reads user info with a GET to the given host's userinfo path. It sends the device uuid and the
 * passed token as a Bearer header.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.IdassInfoResonse

internal suspend fun requeryIdassInfoResponse(
    idassHost: String,
    uuid: String,
    iadssToken: String
): ApiResult<IdassInfoResonse> {
    return CoroutineHttp.getInstance().get({
        fullUrl = "$idassHost/innerApi/v1/idp/userinfo"
        putHeader("DevSn", uuid)
        putHeader("OsType", "android")
        putHeader("Authorization", "Bearer " + iadssToken)
    }, IdassInfoResonse::class.java)
}
