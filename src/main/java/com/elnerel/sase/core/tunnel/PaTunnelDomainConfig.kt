/*
 * Gson-mapped holder for four domain and network string lists, each read from its own JSON key and
 * defaulting to empty.
 */
package com.elnerel.sase.core.tunnel

import com.google.gson.annotations.SerializedName

/**
 * The paRedirectNets list is read from the pa_nets key, while TunConfig reads its paRedirectNets
 * from pa_redirect_nets.
 */
data class PaTunnelDomainConfig(
  @SerializedName("pa_domains")
  var paDomains: List<String> = emptyList(),
  @SerializedName("pa_bypass_domains")
  var paBypassDomains: List<String> = emptyList(),
  @SerializedName("pa_nets")
  var paRedirectNets: List<String> = emptyList(),
  @SerializedName("dns_doh_domains")
  var dnsDohDomains: List<String> = emptyList(),
)
