/*
 * Immutable record describing one device; only createdAt may be null.
 */
package com.evlenor.app

data class DeviceInfo(
    val id: String, val name: String, val platform: String,
    val current: Boolean, val createdAt: String?
)
