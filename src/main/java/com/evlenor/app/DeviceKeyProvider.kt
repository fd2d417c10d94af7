package com.evlenor.app

import org.amnezia.awg.crypto.KeyPair

/** Generates device key pairs with the AmneziaWG library. */
object DeviceKeyProvider {
    fun generate(): DeviceKeys {
        // Each call yields a fresh random pair, so keys differ on every invocation.
        val pair = KeyPair()
        return DeviceKeys(pair.privateKey.toBase64(), pair.publicKey.toBase64())
    }
}
