package com.evlenor.app

/**
 * A started verification: the challenge to confirm, the channel the code went to and its lifetime
 * in seconds.
 */
data class VerificationChallengeResult(
    val challengeId: String,
    val channel: String,
    val expiresIn: Int,
)
