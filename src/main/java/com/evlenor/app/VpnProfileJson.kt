/*
 * Converts a VpnProfile to and from a JSON object with snake_case top-level keys and a nested
 * "awg" object with capitalized keys. Reading uses strict getters, so a missing or mistyped
 * required key throws JSONException. Only "server" is optional. Writing always emits a "server"
 * object, so name and region survive a round trip.
 */
package com.evlenor.app

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toVpnProfile(): VpnProfile {
    // A missing "awg" object throws before any field is read.
    val awg = getJSONObject("awg")
    // "server" is optional: when it or its fields are absent, null or blank, the fixed default name
    // and region are used instead.
    val server = optJSONObject("server")
    // The isNull checks below are needed because optString turns a JSON null into the text "null",
    // which is not blank and would skip the default.
    return VpnProfile(
        peerId = getString("peer_id"),
        address = getString("address"),
        endpoint = getString("endpoint"),
        serverPublicKey = getString("server_public_key"),
        presharedKey = getString("preshared_key"),
        dns = getJSONArray("dns").toStringList(),
        allowedIps = getJSONArray("allowed_ips").toStringList(),
        persistentKeepalive = getInt("persistent_keepalive"),
        awg = AwgParams(
            jc = awg.getInt("Jc"),
            jmin = awg.getInt("Jmin"),
            jmax = awg.getInt("Jmax"),
            s1 = awg.getInt("S1"),
            s2 = awg.getInt("S2"),
            s3 = awg.getInt("S3"),
            s4 = awg.getInt("S4"),
            h1 = awg.getString("H1"),
            h2 = awg.getString("H2"),
            h3 = awg.getString("H3"),
            h4 = awg.getString("H4"),
        ),
        serverName = server?.takeUnless { it.isNull("name") }?.optString("name").orEmpty().ifBlank { "VPN-RZ-NL-1" },
        serverRegion = server?.takeUnless { it.isNull("region") }?.optString("region").orEmpty().ifBlank { "Netherlands" },
    )
}

/**
 * Keys here must match the ones toVpnProfile reads, or saved profiles will not load back.
 */
fun VpnProfile.toJson(): JSONObject = JSONObject()
    .put("peer_id", peerId)
    .put("address", address)
    .put("endpoint", endpoint)
    .put("server_public_key", serverPublicKey)
    .put("preshared_key", presharedKey)
    .put("dns", JSONArray(dns))
    .put("allowed_ips", JSONArray(allowedIps))
    .put("persistent_keepalive", persistentKeepalive)
    .put("server", JSONObject().put("name", serverName).put("region", serverRegion))
    .put("awg", awg.toJson())

/**
 * Keys keep the same capitalization that toVpnProfile reads from "awg".
 */
private fun AwgParams.toJson(): JSONObject = JSONObject()
    .put("Jc", jc)
    .put("Jmin", jmin)
    .put("Jmax", jmax)
    .put("S1", s1)
    .put("S2", s2)
    .put("S3", s3)
    .put("S4", s4)
    .put("H1", h1)
    .put("H2", h2)
    .put("H3", h3)
    .put("H4", h4)

/**
 * Keeps the array order; an empty array gives an empty list.
 */
private fun JSONArray.toStringList(): List<String> =
    (0 until length()).map { getString(it) }
