/*
 * Holds a tunnel's settings as one Gson-mappable object, where @SerializedName binds each Kotlin
 * property to a hyphenated JSON key, so JSON reads and writes use those keys instead of the
 * property names.
 */
package com.elnerel.sase.core.tunnel

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also makes a no-argument constructor, which lets Gson
 * keep these defaults for keys absent from the JSON; the port fields hold strings.
 */
data class TunnelConfig(
    @SerializedName("fingerprint")
    var fingerprint: String = "",

    @SerializedName("ca-file")
    var caFile: String = "",

    @SerializedName("keepalive")
    var keepalive: Int = 3,

    @SerializedName("max-retry-count")
    var maxRetryCount: Int = -1,

    @SerializedName("max-retry-interval")
    var maxRetryInterval: Int = 1,

    @SerializedName("skip-tls-verification")
    var skipTlsVerification: Boolean = true,

    @SerializedName("pid")
    var pid: Boolean = false,

    @SerializedName("hostname")
    var hostname: String = "",

    @SerializedName("verbose")
    var verbose: Boolean = true,

    @SerializedName("logfile")
    var logfile: String = "",

    @SerializedName("local-port")
    var localPort: String = "" ,

    @SerializedName("os-version")
    var osVersion: String = "android",

    @SerializedName("local-port-udp")
    var localPortUdp: String = "",

    @SerializedName("stats-server-port")
    var statsServerPort: String = "",

    @SerializedName("local-port-mixed")
    var localPortMixed: String = "",

    @SerializedName("pa-fake-ip-range")
    var paFakeCidr: String = "",

    @SerializedName("dns-servers")
    var dnsServers: List<String> = listOf(),
) {
}
