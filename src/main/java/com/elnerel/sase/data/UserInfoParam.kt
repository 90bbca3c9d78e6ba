/*
 * Bundles five mutable strings, each defaulting to empty, as one value.
 */
package com.elnerel.sase.data

data class UserInfoParam(
    var apiDomain: String = "",
    var corpCode: String = "",
    var spToken: String = "",
    var idaasToken: String = "",
    var idaasHost: String = ""
)
