/*
 * Saves and restores a StoredSession as one JSON string under a single key in a private
 * SharedPreferences file. load rebuilds the token, key pair and profile from that string. Any
 * exception, from a missing entry to malformed JSON or a missing field, makes load return null.
 * save and clear both commit synchronously.
 */
package com.evlenor.app

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the signed-in session in the app's private preferences, as one JSON entry; a missing or
 * unreadable entry loads as null.
 */
class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("evlenor_session", Context.MODE_PRIVATE)

    fun load(): StoredSession? = runCatching {
        // The !! turns a missing entry into an exception that runCatching maps to null, the same
        // as corrupt JSON.
        val json = JSONObject(preferences.getString("session", null)!!)
        StoredSession(
            accessToken = json.getString("access_token"),
            keys = DeviceKeys(json.getString("private_key"), json.getString("public_key")),
            profile = json.getJSONObject("profile").toVpnProfile(),
        )
    }.getOrNull()

    fun save(session: StoredSession) {
        val json = JSONObject()
            .put("access_token", session.accessToken)
            .put("private_key", session.keys.privateKey)
            .put("public_key", session.keys.publicKey)
            .put("profile", session.profile.toJson())
        // commit writes before returning, so a load right after save or clear already sees the
        // change.
        preferences.edit().putString("session", json.toString()).commit()
    }

    fun clear() {
        preferences.edit().remove("session").commit()
    }
}
