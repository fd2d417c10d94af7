// Stand-in for the AmneziaWG Android library's KeyPair (that library is not served here). The
// Curve25519 work is handed on to the served WireGuard tunnel library (com.wireguard.android:tunnel).
package org.amnezia.awg.crypto

import com.wireguard.crypto.Key

/** A fresh random key pair per instance. */
class KeyPair {
    private val pair = com.wireguard.crypto.KeyPair()

    val privateKey: Key get() = pair.privateKey
    val publicKey: Key get() = pair.publicKey
}
