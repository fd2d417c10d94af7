/*
 * Converts a status JSON object into VpnStatus by reading top-level fields and a nested server
 * object, and a subscription object only when one is present.
 */
package com.evlenor.app

import org.json.JSONObject

fun JSONObject.toVpnStatus(): VpnStatus {
    // getJSONObject throws JSONException when "server" is missing or not an object, so the whole
    // conversion fails; the required get* fields below fail the same way.
    val server = getJSONObject("server")
    // optJSONObject returns null for an absent or non-object value, which leaves subscription
    // null.
    val subscription = optJSONObject("subscription")
    return VpnStatus(
        peerId = getString("peer_id"),
        address = getString("address"),
        enabled = getBoolean("enabled"),
        online = getBoolean("online"),
        // optString yields "null" for JSON null values, so treat it like a missing value
        lastHandshakeAt = optString("last_handshake_at").takeIf { it.isNotBlank() && it != "null" },
        uploadBytes = getLong("upload_bytes"),
        downloadBytes = getLong("download_bytes"),
        totalBytes = getLong("total_bytes"),
        server = ServerStatus(
            name = server.getString("name"),
            region = server.getString("region"),
            host = server.getString("host"),
        ),
        subscription = subscription?.let {
            SubscriptionStatus(
                plan = it.getString("plan"),
                status = it.getString("status"),
                lifetime = it.getBoolean("lifetime"),
                expiresAt = it.optString("expires_at").takeIf { expiresAt -> expiresAt.isNotBlank() && expiresAt != "null" },
            )
        },
    )
}
