/*
 * Immutable value describing one VPN server choice: identity, location, protocol, peer load and
 * flags.
 */
package com.evlenor.app

data class VpnServerOption(
    val id: String,
    val name: String,
    val region: String,
    val countryCode: String?,
    val protocol: String,
    val capacity: Int,
    val activePeers: Int,
    val available: Boolean,
    val autoFailover: Boolean,
)
