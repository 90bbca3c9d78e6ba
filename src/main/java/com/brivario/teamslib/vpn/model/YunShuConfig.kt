/*
 * Immutable bundle of user, corporation and API domain values for the VPN login.
 */
package com.brivario.teamslib.vpn.model

data class YunShuConfig(
    val uid: String,
    val username: String,
    val corpCode: String,
    val apiDomain: String,
    val isAnonymous: Boolean = false
)
