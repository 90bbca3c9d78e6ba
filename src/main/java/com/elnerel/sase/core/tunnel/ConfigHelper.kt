/*
 * Builds tunnel configuration by chaining SaseHttp calls. For a signed-in user, it fetches Brizoo
 * info first. It then requests user attributes and, when a PA URL is present, the PA config in
 * parallel, and merges the results into UserZTConfigs. For anonymous access, it fetches corp info
 * and requires the anonymous module to be enabled. It requests a token only when none is cached in
 * MMKV. A failed call is passed on unchanged, so the earliest checked failure reaches the caller.
 */
package com.elnerel.sase.core.tunnel

import com.elnerel.sase.data.CorpMetaResponse
import com.elnerel.sase.data.ErrorEnum
import com.elnerel.sase.data.PAV3Config
import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.http.ApiResult
import com.elnerel.sase.http.SaseHttp
import com.elnerel.sase.tool.MMKVManager
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object ConfigHelper {
    /*
        get User configs
     */
    suspend fun getUserConfigs(userInfo: SaseUserInfo, deviceInfo: String):
            ApiResult<UserZTConfigs> = coroutineScope {

        // Brizoo info must come first because it supplies the PA URL; a non-Success result is cast
        // and returned unchanged.
        val b = SaseHttp.getBrizooInfo(userInfo)
        if (b !is ApiResult.Success) {
            return@coroutineScope b as ApiResult.Failure
        }
        val brizooInfo = b.data
        val paUrl = brizooInfo.getPaUrl()
        val userAttrDeferred = async { SaseHttp.getUserAttr(userInfo, deviceInfo) }
        // With a null or blank PA URL, no request is started and r2 stays null.
        val paConfigDeferred = paUrl?.takeIf { it.isNotBlank() }
            ?.let { async { SaseHttp.getPaConfig(url = it, userInfo, deviceInfo) } }

        // Both requests run concurrently inside coroutineScope; user attributes are checked first,
        // so their failure wins over a PA failure.
        val r1 = userAttrDeferred.await()
        val r2 = paConfigDeferred?.await()

        if (r1 is ApiResult.Success) {
            val userAttr = r1.data
            // A null r2 (no PA URL) falls back to a default PAV3Config(), while a failed PA
            // request aborts the whole result.
            val pav3Config = r2?.let {
                if (r2 is ApiResult.Success) {
                    r2.data
                } else {
                    return@coroutineScope r2 as ApiResult.Failure
                }
            } ?: PAV3Config()
            return@coroutineScope ApiResult.Success(
                UserZTConfigs(
                    hasUser = true,
                    brizoo = brizooInfo,
                    paV3Config = pav3Config,
                    userattr = userAttr
                )
            )
        } else if (r1 is ApiResult.Failure) {
            return@coroutineScope r1
        }
        return@coroutineScope r1 as ApiResult.Failure
    }

    /*
        suspend get Anonymous tunnel config
     */
    suspend fun getAnonymousConfigs(apiDomain: String, corpCode: String): ApiResult<CorpMetaResponse> {
        val cr = SaseHttp.getCorpInfo(apiDomain, corpCode)
        if (cr !is ApiResult.Success) {
            return cr as ApiResult.Failure
        }
        val corpInfo = cr.data
        if (corpInfo.data?.enableAnonymous() == true) {

            // A cached, non-blank token skips the network request and returns the corp info
            // directly.
            val token = MMKVManager.getAnonymousToken(apiDomain, corpCode)
            val tkstr = token?.data
            if (tkstr == null || tkstr.isBlank()) {
                val deviceUUID = MMKVManager.getDeviceUUID()
                // Without a device UUID no token can be requested, so ErrorNoUUID is returned.
                if (deviceUUID.isNotBlank()) {
                    val tr = SaseHttp.getAnonymousToken(apiDomain, corpCode, deviceUUID)
                    if (tr !is ApiResult.Success) {
                        return tr as ApiResult.Failure
                    }
                    return ApiResult.Success(corpInfo)

                } else {
                    return ApiResult.Failure(
                        ErrorEnum.ErrorNoUUID.code,
                        "No Found Device UUID"
                    )
                }
            }
            return ApiResult.Success(corpInfo)
        } else {
            return ApiResult.Failure(ErrorEnum.ErrorNoAnony.code, "No enable anonymous tunnel module")
        }

    }
}
