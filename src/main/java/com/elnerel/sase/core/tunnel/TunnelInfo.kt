/*
 * Holds a tunnel's name, server, connection flag and byte counters for Gson JSON mapping.
 */
package com.elnerel.sase.core.tunnel

import com.google.gson.annotations.SerializedName

/**
 * Defaults describe a disconnected tunnel with zero bytes either way.
 */
data class TunnelInfo(
    @SerializedName("tunnelName")
    var tunnelName: String = "",

    @SerializedName("tunnelConnected")
    var tunnelConnected: Boolean = false,

    @SerializedName("tunnelServer")
    var tunnelServer: String = "",

    @SerializedName("RcvdBytes")
    var RcvdBytes: Long = 0,

    @SerializedName("SentBytes")
    var SentBytes: Long = 0
) {
}
