/*
 * Immutable account summary holding nullable contact and plan fields, verification flags and
 * device counts, with generated equality and copy.
 */
package com.evlenor.app

data class AccountInfo(
    val displayName: String?,
    val email: String?,
    val phone: String?,
    val emailVerified: Boolean,
    val phoneVerified: Boolean,
    val hasLogin: Boolean,
    val plan: String?,
    val lifetime: Boolean,
    val activeDevices: Int,
    val deviceLimit: Int,
    val subscriptionStatus: String?,
    val expiresAt: String?,
)
