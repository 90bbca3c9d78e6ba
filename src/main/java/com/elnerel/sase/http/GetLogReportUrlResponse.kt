/*
 * Asks the server for an upload URL for a log file with a GET and parses the reply as
 * LogFileResponse.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.LogFileResponse
import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.tool.DeviceInfo

internal suspend fun getLogReportUrlResponse(
    info: SaseUserInfo,
    fileName: String,
    devSn: String
): ApiResult<LogFileResponse> {
    return CoroutineHttp.getInstance()
        .get({
            setFullUrl("${info.apiDomain}/api/agent/cts/file/get_upload_url")
            putHeader("DevSn", info.sn)
            // logs may be uploaded before login, so the token is optional here
            if(info.token.isNotEmpty()) {
                putHeader("Authorization", "Bearer ${info.token}")
            }
            // The device serial from info.sn travels both in the DevSn header and in this cookie,
            // alongside the OS type.
            putHeader("Cookie", "devSerialId=${info.sn};osType=android")
            putHeader("OsType", "android")
            putHeader("OsVersion", DeviceInfo.getOsVersion())
            putQuery("corp_code", info.corpCode)
            putQuery("filename", fileName)
            // dev_sn comes from the devSn argument rather than from info.sn, so it can differ from
            // the serial in the header and cookie.
            putQuery("dev_sn", devSn)
        }, LogFileResponse::class.java)
}
