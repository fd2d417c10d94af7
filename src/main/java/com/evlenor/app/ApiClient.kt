/*
 * Wraps a JSON-over-HTTPS API. Each public method builds a JSON body or query string, sends it
 * through request or requestArray, and turns any reply into a result type such as
 * ActivationResult, AccountInfo, VpnProfile or a list. The sign-in calls register, login,
 * registerVerified and activate all return an access token together with a VPN profile. Later
 * calls send that token as a Bearer header. startVerification returns a challenge id, which
 * confirmVerification and registerVerified send back. Any reply outside 2xx surfaces as
 * ApiException carrying the HTTP status code.
 */
package com.evlenor.app

import java.io.BufferedReader
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every endpoint path is appended to this base as plain string concatenation, so paths must start
 * with "/" and the base must not end with one. The system property evlenor.api.url, when set,
 * points the default base at another server.
 */
class ApiClient(private val baseUrl: String = System.getProperty("evlenor.api.url") ?: "https://203.0.113.10:8443") {
    /**
     * Delegates to accountAuth, so display_name is only sent when it is non-blank.
     */
    fun register(email: String, password: String, displayName: String?, deviceName: String, publicKey: String): ActivationResult =
        accountAuth("/api/v1/auth/register", email, password, displayName, deviceName, publicKey)

    /**
     * The reply must contain access_token and a vpn object. If either is missing, getString or
     * getJSONObject throws JSONException rather than returning a partial result.
     */
    fun login(identifier: String, password: String, deviceName: String, publicKey: String): ActivationResult {
        val body = JSONObject()
            .put("identifier", identifier)
            .put("password", password)
            .put("device_name", deviceName)
            .put("platform", "android")
            .put("public_key", publicKey)
        val json = request("POST", "/api/v1/auth/login-identifier", body)
        return ActivationResult(json.getString("access_token"), json.getJSONObject("vpn").toVpnProfile())
    }

    /**
     * If the server omits expires_in, expiresIn falls back to 600.
     */
    fun startVerification(channel: String, destination: String): VerificationChallengeResult {
        val body = JSONObject()
            .put("channel", channel)
            .put("destination", destination)
        val json = request("POST", "/api/v1/auth/verification/start", body)
        return VerificationChallengeResult(
            challengeId = json.getString("challenge_id"),
            channel = json.getString("channel"),
            expiresIn = json.optInt("expires_in", 600)
        )
    }

    /**
     * Success means only that no exception was thrown. The reply body is parsed and then dropped.
     */
    fun confirmVerification(challengeId: String, otp: String) {
        val body = JSONObject()
            .put("challenge_id", challengeId)
            .put("code", otp)
        request("POST", "/api/v1/auth/verification/confirm", body)
    }

    fun registerVerified(channel: String, destination: String, challengeId: String, password: String, deviceName: String, publicKey: String): ActivationResult {
        val body = JSONObject()
            .put("channel", channel)
            .put("destination", destination)
            .put("challenge_id", challengeId)
            .put("password", password)
            .put("device_name", deviceName)
            .put("platform", "android")
            .put("public_key", publicKey)
        val json = request("POST", "/api/v1/auth/register-verified", body)
        return ActivationResult(json.getString("access_token"), json.getJSONObject("vpn").toVpnProfile())
    }

    /**
     * Unlike the other calls that send credentials, this one is authenticated with an existing
     * token, and its reply is ignored.
     */
    fun claim(token: String, email: String, password: String) {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
        request("POST", "/api/v1/auth/claim", body, token)
    }

    fun me(token: String): AccountInfo {
        val json = request("GET", "/api/v1/me", token = token)
        val user = json.getJSONObject("user")
        val subscription = json.optJSONObject("subscription")
        val devices = json.getJSONObject("devices")
        // For a missing key, org.json's optString returns "", and for an explicit JSON null it
        // returns the text "null". The takeIf filter maps both to Kotlin null, so {"email": null}
        // yields email = null. The devices object is required, but subscription may be absent,
        // which gives lifetime false and null plan, status and expiry. deviceLimit defaults to 1.
        return AccountInfo(
            displayName = user.optString("display_name").takeIf { it.isNotBlank() && it != "null" },
            email = user.optString("email").takeIf { it.isNotBlank() && it != "null" },
            phone = user.optString("phone").takeIf { it.isNotBlank() && it != "null" },
            emailVerified = user.optBoolean("email_verified", false),
            phoneVerified = user.optBoolean("phone_verified", false),
            hasLogin = user.optBoolean("has_login", false),
            plan = subscription?.optString("plan")?.takeIf { it.isNotBlank() && it != "null" },
            lifetime = subscription?.optBoolean("lifetime", false) ?: false,
            activeDevices = devices.optInt("active", 0),
            deviceLimit = devices.optInt("limit", 1),
            subscriptionStatus = subscription?.optString("status")?.takeIf { it.isNotBlank() && it != "null" },
            expiresAt = subscription?.optString("expires_at")?.takeIf { it.isNotBlank() && it != "null" }
        )
    }

    fun logout(token: String) {
        request("POST", "/api/v1/auth/logout", JSONObject(), token)
    }

    fun activate(code: String, deviceName: String, publicKey: String): ActivationResult {
        val body = JSONObject()
            .put("code", code)
            .put("device_name", deviceName)
            .put("platform", "android")
            .put("public_key", publicKey)
        val json = request("POST", "/api/v1/auth/activate", body)
        return ActivationResult(json.getString("access_token"), json.getJSONObject("vpn").toVpnProfile())
    }

    private fun accountAuth(path: String, email: String, password: String, displayName: String?, deviceName: String, publicKey: String): ActivationResult {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_name", deviceName)
            .put("platform", "android")
            .put("public_key", publicKey)
        if (!displayName.isNullOrBlank()) body.put("display_name", displayName)
        val json = request("POST", path, body)
        return ActivationResult(json.getString("access_token"), json.getJSONObject("vpn").toVpnProfile())
    }

    /**
     * The two filters are independent and both optional. For example, serverName "de 1" plus
     * excludeServerName "us" gives "?server_name=de+1&exclude_server_name=us", because URLEncoder
     * form-encodes a space as "+". With neither filter, no "?" is appended.
     */
    fun profile(token: String, serverName: String? = null, excludeServerName: String? = null): VpnProfile {
        val params = mutableListOf<String>()
        if (serverName != null) params.add("server_name=${URLEncoder.encode(serverName, "UTF-8")}")
        if (excludeServerName != null) params.add("exclude_server_name=${URLEncoder.encode(excludeServerName, "UTF-8")}")
        val query = if (params.isEmpty()) "" else "?${params.joinToString("&")}"
        return request("GET", "/api/v1/vpn/profile$query", token = token).toVpnProfile()
    }

    fun servers(token: String): List<VpnServerOption> {
        val array = requestArray("/api/v1/servers", token)
        // Maps the array index by index. Missing required fields (id, name, region, protocol,
        // capacity, active_peers, available) throw JSONException and fail the whole list.
        // country_code and auto_failover are optional.
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            VpnServerOption(
                id = item.getString("id"),
                name = item.getString("name"),
                region = item.getString("region"),
                countryCode = item.optString("country_code").takeIf { it.isNotBlank() && it != "null" },
                protocol = item.getString("protocol"),
                capacity = item.getInt("capacity"),
                activePeers = item.getInt("active_peers"),
                available = item.getBoolean("available"),
                autoFailover = item.optBoolean("auto_failover", false)
            )
        }
    }

    fun devices(token: String): List<DeviceInfo> {
        val array = requestArray("/api/v1/devices", token)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // Only current and created_at may be absent. The other fields throw JSONException if
            // missing.
            DeviceInfo(
                id = item.getString("id"),
                name = item.getString("name"),
                platform = item.getString("platform"),
                current = item.optBoolean("current", false),
                createdAt = item.optString("created_at").takeIf { it.isNotBlank() && it != "null" }
            )
        }
    }

    fun removeDevice(token: String, deviceId: String) {
        // The id is encoded, so characters such as "/" become "%2F" and the id stays within the
        // final path segment.
        request("DELETE", "/api/v1/devices/${URLEncoder.encode(deviceId, "UTF-8")}", token = token)
    }

    fun status(token: String, peerId: String? = null): VpnStatus {
        // A null peerId leaves the query empty, so the plain status path is requested.
        val query = peerId?.let { "?peer_id=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return request("GET", "/api/v1/vpn/status$query", token = token).toVpnStatus()
    }

    /**
     * Opens a new connection per call and disconnects it in finally. The token is optional here,
     * unlike requestArray.
     */
    private fun request(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        // Connecting may take up to 10 seconds and each read up to 15, after which the call throws
        // an IOException.
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // A body is only written when one is given, so the GET and DELETE calls send none. logout
        // passes an empty object and therefore sends "{}".
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { stream -> stream.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        return try {
            // Reading responseCode performs the exchange. A network failure throws here, and
            // finally still disconnects.
            val code = connection.responseCode
            // errorStream may be null, and the safe calls plus orEmpty turn that into "". On
            // failure the body is read and then discarded by the throw below.
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText)
                .orEmpty()
            if (code !in 200..299) throw ApiException(code)
            // An empty 2xx body becomes "{}". Calls that read no fields then succeed, while calls
            // that need fields fail with JSONException.
            JSONObject(raw.ifBlank { "{}" })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same flow as request, but always a GET with a token, and the reply is parsed as a top-level
     * JSON array.
     */
    private fun requestArray(path: String, token: String): JSONArray {
        val connection = URL(baseUrl + path).openConnection() as HttpsURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            val code = connection.responseCode
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText)
                .orEmpty()
            if (code !in 200..299) throw ApiException(code)
            // An empty successful body becomes "[]", so the list mappers return an empty list.
            JSONArray(raw.ifBlank { "[]" })
        } finally {
            connection.disconnect()
        }
    }

}
