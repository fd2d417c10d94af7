/*
 * Snapshot of a peer's VPN state, filled by toVpnStatus from JSON; handshake time and subscription
 * may be null.
 */
package com.evlenor.app

data class VpnStatus(
    val peerId: String,
    val address: String,
    val enabled: Boolean,
    val online: Boolean,
    val lastHandshakeAt: String?,
    val uploadBytes: Long,
    val downloadBytes: Long,
    val totalBytes: Long,
    val server: ServerStatus,
    val subscription: SubscriptionStatus?,
)
