/*
 * Uploads a file with a PUT to a full URL that the caller supplies, with no base domain or auth
 * header added.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.UserAttrResponse
import java.io.File

internal suspend fun uploadLogFileApiResponse(
    url: String,
    imageFile: File
): ApiResult<UserAttrResponse> {
    return CoroutineHttp.getInstance().put({
        fullUrl = url
        putHeader("X-Force-Empty-Content-Type", "1")
        putBodyFile(imageFile)
    }, UserAttrResponse::class.java)
}
