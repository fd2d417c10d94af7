package com.evlenor.app

/**
 * The subscription a status report carries; expiresAt is null for a lifetime plan.
 */
data class SubscriptionStatus(
    val plan: String,
    val status: String,
    val lifetime: Boolean,
    val expiresAt: String?,
)
