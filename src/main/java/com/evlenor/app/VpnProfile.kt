/*
 * Holds one VPN peer's connection settings, AWG parameters and server display name and region.
 */
package com.evlenor.app

data class VpnProfile(
    val peerId: String,
    val address: String,
    val endpoint: String,
    val serverPublicKey: String,
    val presharedKey: String,
    val dns: List<String>,
    val allowedIps: List<String>,
    val persistentKeepalive: Int,
    val awg: AwgParams,
    val serverName: String,
    val serverRegion: String,
)
