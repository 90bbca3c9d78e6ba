/*
 * Result holder for anonymous tunnel setup: success flag, corp metadata, token.
 */
package com.elnerel.sase.core.tunnel

import com.elnerel.sase.data.CorpMetaResponse

data class AnononymousConfigs(
    val succeed: Boolean = false,
    val corpInfo: CorpMetaResponse? = null,
    val token: String? = null
)
