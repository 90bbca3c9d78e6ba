/*
 * Looks up corp metadata by corp code with a GET that sends no token; the return type is inferred
 * from get rather than declared.
 */
package com.elnerel.sase.http

import com.elnerel.sase.data.CorpMetaResponse

internal suspend fun getCorpInfoResponse(apiDomain: String, code: String)=
    CoroutineHttp.getInstance()
        .get({
            setFullUrl("$apiDomain/innerApi/v1/spa/authServer/corpMetadata")
            putQuery("corp_code", code)
            putHeader("OsType", "android")
        }, CorpMetaResponse::class.java)
