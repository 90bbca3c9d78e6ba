/*
 * Fetches the root certificate with a bearer-token GET keyed by data version; unlike the attribute
 * calls, it sends no DevSn header.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.RootCertResponse
import com.elnerel.sase.data.SaseUserInfo

internal suspend fun getRootCertResponse(
    info: SaseUserInfo, dataVersion: String
): ApiResult<RootCertResponse> {
    return CoroutineHttp.getInstance()
        .get({
            setFullUrl("${info.apiDomain}/api/agent/v1/rootCert")
            putQuery("data_version", dataVersion)
            putHeader("Authorization", "Bearer ${info.token}")
            putHeader("OsType", "android")
        }, RootCertResponse::class.java)
}
