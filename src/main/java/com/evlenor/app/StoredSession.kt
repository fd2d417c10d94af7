package com.evlenor.app

/**
 * What a sign-in leaves on the device: the API token, the device's key pair and its VPN profile.
 */
data class StoredSession(
    val accessToken: String,
    val keys: DeviceKeys,
    val profile: VpnProfile,
)
