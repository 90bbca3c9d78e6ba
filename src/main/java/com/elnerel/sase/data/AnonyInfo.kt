package com.elnerel.sase.data

import com.google.gson.annotations.SerializedName

/**
 * Body of the anonymous-token request: the corp, the OS and the device serial.
 */
data class AnonyInfo(
    @SerializedName("corp_code")
    val corpCode: String,
    @SerializedName("os_type")
    val osType: String,
    @SerializedName("dev_sn")
    val devSn: String,
)
