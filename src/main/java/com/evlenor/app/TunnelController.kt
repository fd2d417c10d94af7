/*
 * Turns a VpnProfile and the device's private key into AmneziaWG config text and hands it to the
 * library's GoBackend. Every call targets the one Tunnel object held here, so isConnected and
 * disconnect refer to the tunnel that connect raised.
 */
package com.evlenor.app

import android.content.Context
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * Brings the app's single AmneziaWG tunnel up and down through the library's backend.
 */
class TunnelController(context: Context) {
    private val backend = GoBackend(context)
    /**
     * A single fixed Tunnel instance. Its state callback does nothing, so callers learn the state
     * only through isConnected.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "evlenor"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    /** Builds the config from the profile and the device's private key; a rejected config throws. */
    fun connect(profile: VpnProfile, privateKey: String) {
        // List fields are joined with a comma and space. trimIndent strips the shared indentation
        // so each key starts at column zero for Config.parse.
        val text = """
            [Interface]
            PrivateKey = $privateKey
            Address = ${profile.address}
            DNS = ${profile.dns.joinToString(", ")}
            Jc = ${profile.awg.jc}
            Jmin = ${profile.awg.jmin}
            Jmax = ${profile.awg.jmax}
            S1 = ${profile.awg.s1}
            S2 = ${profile.awg.s2}
            S3 = ${profile.awg.s3}
            S4 = ${profile.awg.s4}
            H1 = ${profile.awg.h1}
            H2 = ${profile.awg.h2}
            H3 = ${profile.awg.h3}
            H4 = ${profile.awg.h4}

            [Peer]
            PublicKey = ${profile.serverPublicKey}
            PresharedKey = ${profile.presharedKey}
            Endpoint = ${profile.endpoint}
            AllowedIPs = ${profile.allowedIps.joinToString(", ")}
            PersistentKeepalive = ${profile.persistentKeepalive}
        """.trimIndent()
        // If parsing or setState throws, the exception goes to the caller.
        backend.setState(tunnel, Tunnel.State.UP, Config.parse(text.byteInputStream()))
    }

    fun disconnect() {
        // Going DOWN needs no config, hence null.
        backend.setState(tunnel, Tunnel.State.DOWN, null)
    }

    fun isConnected(): Boolean = backend.getState(tunnel) == Tunnel.State.UP
}
