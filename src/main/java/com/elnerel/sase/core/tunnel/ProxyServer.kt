/*
 * Gson-mapped proxy entry: a server string with an integer priority, defaulting to 1.
 */
package com.elnerel.sase.core.tunnel

import com.google.gson.annotations.SerializedName

data class ProxyServer(
  @SerializedName("server")
  var server: String = "",
  @SerializedName("priority")
  var priority: Int = 1,
)
