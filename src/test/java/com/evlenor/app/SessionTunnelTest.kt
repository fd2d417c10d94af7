/*
 * Checks that SecureSessionStore round-trips a session and loads a cleared or corrupt entry as
 * null. Also checks that TunnelController goes up and down and refuses a bad config, using the
 * Robolectric application context. Every store call uses a fresh SecureSessionStore, so the data
 * must come from the preferences file, not from an object.
 */
package com.evlenor.app

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTunnelTest {
    /**
     * The keys come from DeviceKeyProvider so they parse as valid keys. The tunnel test later
     * swaps the server key for an invalid one.
     */
    private val profile = VpnProfile(
        peerId = "peer-1", address = "10.8.0.2/32", endpoint = "nl1.vpn-rz.test:51820",
        serverPublicKey = DeviceKeyProvider.generate().publicKey, presharedKey = DeviceKeyProvider.generate().privateKey,
        dns = listOf("10.8.0.1"), allowedIps = listOf("0.0.0.0/0"), persistentKeepalive = 25,
        awg = AwgParams(4, 40, 70, 15, 68, 0, 0, "1", "2", "3", "4"), serverName = "VPN-RZ-NL-1", serverRegion = "Netherlands",
    )

    @Test
    fun savedSessionLoadsBackAndACorruptOneLoadsAsNull() {
        val session = StoredSession("token", DeviceKeyProvider.generate(), profile)
        SecureSessionStore(app).save(session)
        assertEquals(session, SecureSessionStore(app).load())
        SecureSessionStore(app).clear()
        assertNull(SecureSessionStore(app).load())
        // Truncated JSON, written straight to the file and key the store uses, must load as null
        // rather than throw.
        app.getSharedPreferences("evlenor_session", Context.MODE_PRIVATE).edit().putString("session", "{\"access_token\":").commit()
        assertNull(SecureSessionStore(app).load())
    }

    @Test
    fun tunnelGoesUpAndDownAndRejectsABadConfig() {
        val tunnel = TunnelController(app)
        tunnel.connect(profile, DeviceKeyProvider.generate().privateKey)
        assertTrue(tunnel.isConnected())
        tunnel.disconnect()
        assertFalse(tunnel.isConnected())
        // A rejected connect must throw and leave the tunnel down.
        assertThrows(Exception::class.java) { tunnel.connect(profile.copy(serverPublicKey = "not-a-key"), DeviceKeyProvider.generate().privateKey) }
        assertFalse(tunnel.isConnected())
    }
}
