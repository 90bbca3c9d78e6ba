/*
 * Suspends on SaseHttp.getWifiList for a stored SaseUserInfo and returns that ApiResult of
 * NacConfig as is, so it must be called from a coroutine.
 */
package com.elnerel.sase

import com.elnerel.sase.data.NacConfig
import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.http.ApiResult
import com.elnerel.sase.http.SaseHttp

internal class WifiResponseFetcher(
    private val userInfo: SaseUserInfo,
) {
    suspend fun execute(): ApiResult<NacConfig> = SaseHttp.getWifiList(userInfo)
}
