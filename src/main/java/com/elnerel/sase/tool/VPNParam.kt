/*
 * Holds constants for the VPN: its title, its MTU and its IPv4 addresses.
 */
package com.elnerel.sase.tool

object VPNParam {

    const val VPN_TITLE = "Zero Trust VPN"
    const val VPN_MTU = 1500

    const val DEFAULT_VLAN4_ROUTER = "0.0.0.0"
    const val PRIVATE_VLAN4_CLIENT = "172.19.0.1"
    const val PRIVATE_VLAN4_ROUTER = "8.8.8.8"

}
