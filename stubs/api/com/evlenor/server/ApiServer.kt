// Stand-in for the app's HTTPS API server, which cannot be had here. It serves the paths, fields
// and status codes that ApiClient uses from state kept in memory, seeded from stubs/api/seed.json
// (accounts, activation codes, nodes). Verification codes are "sent" by writing them to the log;
// lastCode reads them back, and setNodeUp takes a node down or up. Its certificate is the
// PKCS12 store the build makes (target/api-server.p12), which the test JVM trusts.
package com.evlenor.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiServer(seedFile: File = File("stubs/api/seed.json")) : AutoCloseable {
    private class HttpError(val code: Int) : Exception()

    private class Node(val json: JSONObject) {
        val name: String = json.getString("name")
        val publicKey: String = KeyPair().publicKey.toBase64()
        var up = true
    }

    private class Account(
        var email: String?, val phone: String?, var password: String?, val displayName: String?,
        val plan: String, val lifetime: Boolean, val expiresAt: String?, val emailVerified: Boolean,
    )

    private class Peer(val id: String, val node: Node, val address: String, val presharedKey: String) {
        var lastHandshake: String? = null
        var upload = 0L
        var download = 0L
    }

    private class Device(val id: String, val account: Account, val name: String, val platform: String, val publicKey: String, var peer: Peer) {
        val createdAt = Instant.now().toString()
    }

    private class Challenge(val channel: String, val destination: String, val code: String) {
        var confirmed = false
    }

    private val seed = JSONObject(seedFile.readText())
    private val nodes = seed.getJSONArray("servers").objects().map(::Node)
    private val auto = seed.getJSONObject("auto_server")
    private val accounts = seed.getJSONArray("accounts").objects().map {
        Account(it.optString("email"), it.optString("phone").ifEmpty { null }, it.getString("password"),
            it.optString("display_name").ifEmpty { null }, it.getString("plan"), it.optBoolean("lifetime"), null, true)
    }.toMutableList()
    private val activationCodes = seed.getJSONArray("activation_codes").objects().associateBy { it.getString("code") }.toMutableMap()
    private val devices = mutableListOf<Device>()
    private val tokens = mutableMapOf<String, Device>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val sentCodes = mutableMapOf<String, String>()
    private val random = SecureRandom()
    private var peerCount = 0
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        val store = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { handle(it) }
        server.start()
    }

    val url: String get() = "https://127.0.0.1:${server.address.port}"

    @Synchronized fun setNodeUp(name: String, up: Boolean) {
        nodes.first { it.name == name }.up = up
    }

    /** The last verification code "sent" to this destination. */
    @Synchronized fun lastCode(destination: String): String? = sentCodes[destination]

    override fun close() = server.stop(0)

    @Synchronized private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange)
        } catch (e: HttpError) {
            e.code to JSONObject().put("error", e.code)
        } catch (e: JSONException) {
            400 to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path.removePrefix("/api/v1")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        when ("${exchange.requestMethod} $path") {
            "POST /auth/login-identifier" -> {
                val id = body.getString("identifier")
                val account = accounts.firstOrNull { it.email.equals(id, ignoreCase = true) || (it.phone != null && it.phone == normalizePhone(id)) }
                if (account?.password == null || account.password != body.getString("password")) throw HttpError(401)
                return signIn(account, body)
            }
            "POST /auth/register" -> {
                val email = body.getString("email").lowercase()
                if (accounts.any { it.email == email }) throw HttpError(409)
                return signIn(newAccount(email, body.getString("password"), body.optString("display_name").ifEmpty { null }, "free", null, false), body)
            }
            "POST /auth/activate" -> {
                val grant = activationCodes.remove(body.getString("code")) ?: throw HttpError(400)
                val expires = grant.optInt("days").takeIf { it > 0 }?.let { Instant.now().plus(it.toLong(), ChronoUnit.DAYS).toString() }
                return signIn(newAccount(null, null, null, grant.getString("plan"), expires, false), body)
            }
            "POST /auth/verification/start" -> {
                val channel = body.getString("channel")
                val destination = body.getString("destination").lowercase()
                if (channel != "email" || '@' !in destination) throw HttpError(400)
                if (accounts.any { it.email == destination }) throw HttpError(409)
                val challenge = Challenge(channel, destination, "%06d".format(random.nextInt(1_000_000)))
                val id = UUID.randomUUID().toString()
                challenges[id] = challenge
                sentCodes[destination] = challenge.code
                println("[api-server] verification code for $destination: ${challenge.code}")
                return JSONObject().put("challenge_id", id).put("channel", channel).put("expires_in", 600)
            }
            "POST /auth/verification/confirm" -> {
                val challenge = challenges[body.getString("challenge_id")]
                if (challenge == null || challenge.code != body.getString("code")) throw HttpError(400)
                challenge.confirmed = true
                return JSONObject()
            }
            "POST /auth/register-verified" -> {
                val challenge = challenges[body.getString("challenge_id")]
                val destination = body.getString("destination").lowercase()
                if (challenge?.confirmed != true || challenge.destination != destination || challenge.channel != body.getString("channel")) throw HttpError(400)
                if (accounts.any { it.email == destination }) throw HttpError(409)
                challenges.remove(body.getString("challenge_id"))
                return signIn(newAccount(destination, body.getString("password"), null, "free", null, true), body)
            }
        }
        val device = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw HttpError(401)
        val account = device.account
        return when {
            exchange.requestMethod == "POST" && path == "/auth/claim" -> {
                val email = body.getString("email").lowercase()
                if (account.password != null || accounts.any { it.email == email }) throw HttpError(409)
                account.email = email
                account.password = body.getString("password")
                JSONObject()
            }
            exchange.requestMethod == "POST" && path == "/auth/logout" -> {
                // Signing out frees the device's place under the plan's limit.
                devices.remove(device)
                tokens.values.removeAll { it == device }
                JSONObject()
            }
            exchange.requestMethod == "GET" && path == "/me" -> JSONObject()
                .put("user", JSONObject()
                    .put("display_name", account.displayName ?: JSONObject.NULL)
                    .put("email", account.email ?: JSONObject.NULL)
                    .put("phone", account.phone ?: JSONObject.NULL)
                    .put("email_verified", account.email != null && account.emailVerified)
                    .put("phone_verified", account.phone != null)
                    .put("has_login", account.password != null))
                .put("subscription", subscription(account))
                .put("devices", JSONObject().put("active", devices.count { it.account == account }).put("limit", deviceLimit(account)))
            exchange.requestMethod == "GET" && path == "/devices" -> JSONArray(devices.filter { it.account == account }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("platform", it.platform).put("current", it == device).put("created_at", it.createdAt)
            })
            exchange.requestMethod == "DELETE" && path.startsWith("/devices/") -> {
                val target = devices.firstOrNull { it.account == account && it.id == URLDecoder.decode(path.removePrefix("/devices/"), "UTF-8") }
                    ?: throw HttpError(404)
                if (target == device) throw HttpError(400)
                devices.remove(target)
                tokens.values.removeAll { it == target }
                JSONObject()
            }
            exchange.requestMethod == "GET" && path == "/servers" -> {
                val russian = nodes.filter { it.json.getString("region") == auto.getString("region") }
                JSONArray(nodes.map { serverJson(it.json, listOf(it), false) } + serverJson(auto, russian, true))
            }
            exchange.requestMethod == "GET" && path == "/vpn/profile" -> {
                val name = query["server_name"] ?: device.peer.node.name
                val node = if (name == auto.getString("name")) {
                    nodes.firstOrNull { it.up && it.json.getString("region") == auto.getString("region") && it.name != query["exclude_server_name"] }
                        ?: throw HttpError(503)
                } else {
                    nodes.firstOrNull { it.name == name }?.also { if (!it.up) throw HttpError(503) } ?: throw HttpError(404)
                }
                if (node != device.peer.node) device.peer = newPeer(node)
                profileJson(device.peer)
            }
            exchange.requestMethod == "GET" && path == "/vpn/status" -> {
                val peer = device.peer
                if (query["peer_id"]?.let { it != peer.id } == true) throw HttpError(404)
                if (peer.node.up) {
                    // Traffic of a live peer: its handshake is renewed and its counters grow.
                    peer.lastHandshake = Instant.now().toString()
                    peer.upload += 1_500
                    peer.download += 6_000
                }
                JSONObject()
                    .put("peer_id", peer.id).put("address", peer.address).put("enabled", true).put("online", peer.node.up)
                    .put("last_handshake_at", peer.lastHandshake ?: JSONObject.NULL)
                    .put("upload_bytes", peer.upload).put("download_bytes", peer.download).put("total_bytes", peer.upload + peer.download)
                    .put("server", JSONObject().put("name", peer.node.name).put("region", peer.node.json.getString("region")).put("host", peer.node.json.getString("host")))
                    .put("subscription", subscription(account))
            }
            else -> throw HttpError(404)
        }
    }

    private fun newAccount(email: String?, password: String?, displayName: String?, plan: String, expiresAt: String?, verified: Boolean) =
        Account(email, null, password, displayName, plan, false, expiresAt, verified).also { accounts += it }

    private fun deviceLimit(account: Account) = seed.getJSONObject("device_limits").getInt(account.plan)

    /** A new device on the default node, with its token; 409 past the plan's device limit. */
    private fun signIn(account: Account, body: JSONObject): JSONObject {
        if (devices.count { it.account == account } >= deviceLimit(account)) throw HttpError(409)
        val node = nodes.first { it.name == seed.getString("default_server") }
        val device = Device(UUID.randomUUID().toString(), account, body.getString("device_name"), body.getString("platform"),
            body.getString("public_key"), newPeer(node))
        devices += device
        val token = UUID.randomUUID().toString()
        tokens[token] = device
        return JSONObject().put("access_token", token).put("vpn", profileJson(device.peer))
    }

    private fun newPeer(node: Node): Peer {
        peerCount += 1
        return Peer("peer-$peerCount", node, "10.8.${nodes.indexOf(node)}.${peerCount + 1}/32", KeyPair().privateKey.toBase64())
    }

    private fun profileJson(peer: Peer) = JSONObject()
        .put("peer_id", peer.id)
        .put("address", peer.address)
        .put("endpoint", peer.node.json.getString("host") + ":51820")
        .put("server_public_key", peer.node.publicKey)
        .put("preshared_key", peer.presharedKey)
        .put("dns", seed.getJSONArray("dns"))
        .put("allowed_ips", JSONArray(listOf("0.0.0.0/0", "::/0")))
        .put("persistent_keepalive", 25)
        .put("awg", seed.getJSONObject("awg"))
        .put("server", JSONObject().put("name", peer.node.name).put("region", peer.node.json.getString("region")))

    private fun serverJson(json: JSONObject, members: List<Node>, autoFailover: Boolean): JSONObject {
        val capacity = members.sumOf { it.json.getInt("capacity") }
        val peers = devices.count { it.peer.node in members }
        return JSONObject().put("id", json.getString("id")).put("name", json.getString("name")).put("region", json.getString("region"))
            .put("country_code", json.getString("country_code")).put("protocol", "amneziawg").put("capacity", capacity)
            .put("active_peers", peers).put("available", members.any { it.up } && peers < capacity).put("auto_failover", autoFailover)
    }

    private fun subscription(account: Account) = JSONObject()
        .put("plan", account.plan)
        .put("status", if (account.expiresAt != null && Instant.parse(account.expiresAt) < Instant.now()) "expired" else "active")
        .put("lifetime", account.lifetime)
        .put("expires_at", account.expiresAt ?: JSONObject.NULL)

    private fun normalizePhone(value: String) = value.filter { it.isDigit() || it == '+' }.let { if (it.startsWith("+")) it else "+$it" }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
