/*
 * Suspends on SaseHttp.getRootCert for a stored SaseUserInfo and returns that ApiResult of
 * RootCertConfig as is, so it must be called from a coroutine.
 */
package com.elnerel.sase

import com.elnerel.sase.data.RootCertConfig
import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.http.ApiResult
import com.elnerel.sase.http.SaseHttp

internal class RootCertResponseFetcher(
    private val userInfo: SaseUserInfo,
) {
    suspend fun execute(): ApiResult<RootCertConfig> = SaseHttp.getRootCert(userInfo)
}
