/*
 * Posts a JSON run-log record to the user's API domain and parses the reply as UserAttrResponse.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.UserAttrResponse

internal suspend fun uploadFilesApiResponse(
    userInfo: SaseUserInfo,
    json: String
): ApiResult<UserAttrResponse> {
    return CoroutineHttp.getInstance().postJson({
        fullUrl = "${userInfo.apiDomain}/api/agent/cts/device/create_run_log"
        putHeader("DevSn", userInfo.sn)
        putHeader("dev_sn", userInfo.sn)
        // Authorization is left out when the token is empty, so an empty token never yields a bare
        // "Bearer " header.
        if (userInfo.token.isNotEmpty()) {
            putHeader("Authorization", "Bearer " + userInfo.token)
        }
        // Serial and OS type are sent again as a cookie, for an sn of "A1" giving "devSerialId=A1;
        // osType=android", alongside headers in two naming styles.
        putHeader("Cookie", "devSerialId=" + userInfo.sn + "; osType=android")
        putHeader("OsType", "android")
        putHeader("os_type", "android")
        putHeader("corp_code", userInfo.corpCode)
        putJsonBody(json)
    }, UserAttrResponse::class.java)
}
