// Stand-in for the AmneziaWG Android library's Config (that library is not served here): reads the
// wg-quick style text with the AmneziaWG [Interface] keys. Keys are checked with the served
// WireGuard library's Key.
package org.amnezia.awg.config

import com.wireguard.crypto.Key
import java.io.InputStream

class Config private constructor(
    val interfaceSection: Map<String, String>,
    val peers: List<Map<String, String>>,
) {
    companion object {
        private val keyFields = setOf("PrivateKey", "PublicKey", "PresharedKey")

        /** Throws for a malformed line, a bad key, a config without a private key, or one without a peer. */
        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            stream.bufferedReader().forEachLine { raw ->
                val line = raw.substringBefore('#').trim()
                when {
                    line.isEmpty() -> {}
                    line == "[Interface]" || line == "[Peer]" -> sections += line to mutableMapOf()
                    '=' in line && sections.isNotEmpty() -> {
                        val key = line.substringBefore('=').trim()
                        val value = line.substringAfter('=').trim()
                        if (key in keyFields) Key.fromBase64(value)
                        // Any key is kept; the library's parser rejects unknown keys with
                        // BadConfigException.
                        sections.last().second[key] = value
                    }
                    else -> throw IllegalArgumentException("Malformed config line: $raw")
                }
            }
            val interfaces = sections.filter { it.first == "[Interface]" }.map { it.second }
            val peers = sections.filter { it.first == "[Peer]" }.map { it.second }
            require(interfaces.size == 1 && interfaces[0]["PrivateKey"] != null) { "Config needs one [Interface] with a PrivateKey" }
            require(peers.isNotEmpty() && peers.all { it["PublicKey"] != null }) { "Config needs a [Peer] with a PublicKey" }
            return Config(interfaces[0], peers)
        }
    }
}
