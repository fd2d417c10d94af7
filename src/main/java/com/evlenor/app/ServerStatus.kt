package com.evlenor.app

/**
 * The node a status report comes from.
 */
data class ServerStatus(
    val name: String,
    val region: String,
    val host: String,
)
