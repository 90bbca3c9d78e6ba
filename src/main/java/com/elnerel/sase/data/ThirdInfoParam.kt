/*
 * Holds mutable settings for a third-party info call, each defaulting to empty.
 */
package com.elnerel.sase.data

data class ThirdInfoParam(
    var apiDomain: String = "",
    var corpCode: String = "",
    var sourceID: String = "",
    var authID: String = "",
    var thirdInfo: Map<String, Any> = mapOf(),

)
