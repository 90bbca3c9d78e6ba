/*
 * Gson-mapped tunnel settings: whether the feature is enabled, network lists to redirect or
 * ignore, logging, TCP and UDP addresses, the tun IP and DoH IPs.
 */
package com.elnerel.sase.core.tunnel

import com.google.gson.annotations.SerializedName

/**
 * With no values given, the feature is off and verbose is on, and every string and list is empty.
 */
data class TunConfig(
  @SerializedName("pa_enable")
  var paEnabled: Boolean = false,
  @SerializedName("pa_redirect_nets")
  var paRedirectNets: List<String> = emptyList(),
  @SerializedName("pa_ignore_nets")
  var paIgnoreNets: List<String> = emptyList(),
  @SerializedName("logfile")
  var logfile: String = "",
  @SerializedName("verbose")
  var verbose: Boolean = true,
  @SerializedName("tcp_addr")
  var tcpAddr: String = "",
  @SerializedName("udp_addr")
  var udpAddr: String = "",
  @SerializedName("tun_ip")
  var tunIp: String = "",
  @SerializedName("doh_ips")
  var dohIps: List<String> = emptyList(),
)
