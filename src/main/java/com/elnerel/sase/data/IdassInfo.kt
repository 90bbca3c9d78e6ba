package com.elnerel.sase.data

import com.google.gson.annotations.SerializedName

/**
 * The IDaaS part of a third-party login, decoded from its idaas_user_info: the IDaaS host to ask
 * for the user, and the token to ask with.
 */
data class IdassInfo(
    @SerializedName("idaas_host")
    val idaasHost: String = "",
    @SerializedName("idaas_user_token")
    val idaasUserToken: String = "",
)
