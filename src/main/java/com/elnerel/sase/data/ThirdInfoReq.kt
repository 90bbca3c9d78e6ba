/*
 * Gson request body pairing a corp code with optional third-party login details.
 */
package com.elnerel.sase.data

import com.google.gson.annotations.SerializedName

data class ThirdInfoReq(
    @SerializedName("corp_code")
    val corpCode: String = "",
    @SerializedName("third_login_info")
    val thirdLoginInfo: ThirdLoginInfo? = null
) {
}
