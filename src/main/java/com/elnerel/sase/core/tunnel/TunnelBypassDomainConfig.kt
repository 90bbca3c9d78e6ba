/*
 * Gson-mapped wrapper for one DNS bypass domain list, empty by default.
 */
package com.elnerel.sase.core.tunnel

import com.google.gson.annotations.SerializedName

data class TunnelBypassDomainConfig(
  @SerializedName("dns_bypass_domains")
  var dnsBypassDomains: List<String> = emptyList(),
)
