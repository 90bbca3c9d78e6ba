/*
 * Declares string action constants, each value prefixed with SASE_.
 */
package com.elnerel.sase.tool

/**
 * @Description 常量
 */
object Action {
    const val PROXY_CLOSE = "SASE_PROXY_CLOSE"
    const val VPN_CLOSE = "SASE_VPN_CLOSE"
    const val TUNNEL_ACTION = "SASE_TUNNEL_ACTION"
}
