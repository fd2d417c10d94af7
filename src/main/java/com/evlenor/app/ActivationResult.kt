/*
 * Pairs a non-null access token with the VpnProfile to use.
 */
package com.evlenor.app

data class ActivationResult(
    val accessToken: String,
    val profile: VpnProfile,
)
