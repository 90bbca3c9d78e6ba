/*
 * Gson model of third-party login details: source and auth IDs plus free-form extra info.
 */
package com.elnerel.sase.data

import com.google.gson.annotations.SerializedName

data class ThirdLoginInfo(
    @SerializedName("source_id")
    val sourceId: String = "",
    @SerializedName("auth_id")
    val authId: String? = "",
    @SerializedName("other_login_info")
    val otherLoginInfo: Any?
) {

}
