/*
 * Holds the Compose-observable state for a VPN client screen and runs every network and tunnel
 * call on one background thread. Results are posted back to the main looper, and all state changes
 * happen there. User actions set busy, do their work on the worker, then on the main thread clear
 * busy and either update session and phase or set a user-facing message. While running, a poll
 * every five seconds brings phase in line with the real tunnel and refreshes status, which can
 * trigger an automatic switch to another Russian node. The session lives in SecureSessionStore;
 * the connection start time and theme live in shared preferences.
 */
package com.evlenor.app

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import javax.net.ssl.SSLException

class EvleNorViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient()
    private val tunnel = TunnelController(application)
    private val sessionStore = SecureSessionStore(application)
    private val preferences = application.getSharedPreferences("evlenor_ui", Context.MODE_PRIVATE)
    /**
     * One thread runs background jobs in submission order, one at a time. A refresh queued after a
     * connect starts only when the connect finishes, and one slow call delays every later job.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Every worker result is posted here, so Compose state and the plain private flags below are
     * only read and written on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Loaded synchronously at construction. Null means signed out, and most actions return early
     * in that case.
     */
    var session by mutableStateOf(sessionStore.load())
        private set
    var phase by mutableStateOf(ConnectionPhase.DISCONNECTED)
        private set
    var page by mutableStateOf(AppPage.HOME)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var servers by mutableStateOf<List<VpnServerOption>>(emptyList())
        private set
    var serversLoading by mutableStateOf(false)
        private set
    var account by mutableStateOf<AccountInfo?>(null)
        private set
    var devices by mutableStateOf<List<DeviceInfo>>(emptyList())
        private set
    var status by mutableStateOf<VpnStatus?>(null)
        private set
    /**
     * Epoch milliseconds when the tunnel came up, with 0 meaning unknown or not connected. Most
     * writes also mirror it to the "connected_since" preference, so the init check can restore it
     * after a restart.
     */
    var connectedSince by mutableStateOf(0L)
        private set
    var registrationStage by mutableStateOf(RegistrationStage.DETAILS)
        private set
    var themeChoice by mutableStateOf(
        runCatching {
            // An unknown stored name makes valueOf throw. runCatching turns that into SYSTEM.
            ThemeChoice.valueOf(preferences.getString("theme", ThemeChoice.SYSTEM.name) ?: ThemeChoice.SYSTEM.name)
        }.getOrDefault(ThemeChoice.SYSTEM),
    )
        private set

    /**
     * Gates the poll. Only start() sets it and only stop() clears it.
     */
    private var running = false
    /**
     * Keeps at most one status request in flight; refreshStatus drops extra calls rather than
     * queueing them.
     */
    private var statusPending = false
    private var failoverInProgress = false
    /**
     * Peer id that a failover was already tried for, so that peer is not tried twice. Connect,
     * disconnect, a server change, an online status or clearSession reset it.
     */
    private var failoverPeerId: String? = null
    /**
     * These four values carry the registration flow from the send-code step to the confirm step.
     * The password stays in memory until resetRegistrationFlow, clearSession or onCleared.
     */
    private var verificationChallengeId: String? = null
    private var pendingRegistrationIdentifier: String? = null
    private var pendingRegistrationChannel: String? = null
    private var pendingRegistrationPassword: String? = null

    /**
     * Runs on the main thread and reschedules itself every 5 000 ms while running, even when
     * signed out. Because of that, polling picks up a session that appears later without another
     * start().
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!running) return
            session?.let {
                reconcileTunnel()
                refreshStatus()
            }
            main.postDelayed(this, 5_000)
        }
    }

    init {
        session?.let {
            worker.execute {
                // If the tunnel check throws, it counts as not connected.
                val alreadyConnected = runCatching { tunnel.isConnected() }.getOrDefault(false)
                main.post {
                    // The tunnel is adopted as CONNECTED only if nothing else changed the state
                    // while the check ran. With no saved start time it counts from now.
                    if (session != null && !busy && phase == ConnectionPhase.DISCONNECTED && alreadyConnected) {
                        phase = ConnectionPhase.CONNECTED
                        // Returns 0 when nothing was saved, which countFromNowIfUnknown then
                        // replaces with the current time.
                        connectedSince = preferences.getLong("connected_since", 0L)
                        countFromNowIfUnknown()
                    }
                }
            }
        }
    }

    fun start() {
        running = true
        if (session != null) refreshAll()
        // Removing before posting keeps repeated start() calls from running two poll chains side
        // by side.
        main.removeCallbacks(poll)
        main.post(poll)
    }

    fun stop() {
        running = false
        main.removeCallbacks(poll)
    }

    fun navigate(destination: AppPage) {
        message = null
        page = destination
        // Opening a page triggers a background reload of that page's data.
        if (destination == AppPage.SERVERS) refreshServers()
        if (destination == AppPage.ACCOUNT) refreshAccount()
    }

    fun setTheme(choice: ThemeChoice) {
        themeChoice = choice
        // apply() writes the preference asynchronously; the in-memory choice is already updated.
        preferences.edit().putString("theme", choice.name).apply()
    }

    fun dismissMessage() { message = null }

    fun resetRegistrationFlow() {
        registrationStage = RegistrationStage.DETAILS
        verificationChallengeId = null
        pendingRegistrationIdentifier = null
        pendingRegistrationChannel = null
        pendingRegistrationPassword = null
        message = null
    }

    fun startVerifiedRegistration(identifier: String, password: String) {
        if (busy) return
        val normalized = identifier.trim().lowercase()
        val channel = "email"
        if (pendingRegistrationIdentifier != normalized || pendingRegistrationChannel != channel) {
            verificationChallengeId = null
        }
        pendingRegistrationIdentifier = normalized
        pendingRegistrationChannel = channel
        pendingRegistrationPassword = password
        busy = true
        message = null
        worker.execute {
            // With a challenge id still set, no request is made. The stored id is returned and the
            // stage moves to CODES again.
            val result = runCatching { verificationChallengeId ?: api.startVerification(channel, normalized).challengeId }
            main.post {
                busy = false
                // A flow reset while the request ran drops its result.
                if (pendingRegistrationIdentifier != normalized) return@post
                result
                    .onSuccess {
                        verificationChallengeId = it
                        registrationStage = RegistrationStage.CODES
                        message = getApplication<Application>().getString(R.string.verification_sent)
                    }
                    .onFailure { message = verificationError(it) }
            }
        }
    }

    fun resendVerification() {
        // Without a pending registration this returns silently.
        val identifier = pendingRegistrationIdentifier ?: return
        val password = pendingRegistrationPassword ?: return
        // Clearing the id forces startVerifiedRegistration to request a new code. If busy, that
        // call returns early and the id stays cleared.
        verificationChallengeId = null
        startVerifiedRegistration(identifier = identifier, password = password)
    }

    /**
     * Needs a challenge from startVerifiedRegistration and does nothing otherwise. On the worker
     * it confirms the code, generates a fresh device key pair, registers with the public key and
     * saves the session, in that order.
     */
    fun completeVerifiedRegistration(otp: String) {
        if (busy) return
        val challengeId = verificationChallengeId ?: return
        val identifier = pendingRegistrationIdentifier ?: return
        val channel = pendingRegistrationChannel ?: return
        val password = pendingRegistrationPassword ?: return
        busy = true
        message = null
        worker.execute {
            val result = runCatching {
                api.confirmVerification(challengeId, otp)
                val keys = DeviceKeyProvider.generate()
                val deviceName = Build.MODEL ?: "Android"
                val auth = api.registerVerified(channel, identifier, challengeId, password, deviceName, keys.publicKey)
                // The save runs inside runCatching, so a failing save is reported through
                // verificationError like any failed request.
                StoredSession(auth.accessToken, keys, auth.profile).also(sessionStore::save)
            }
            main.post {
                busy = false
                result
                    .onSuccess {
                        session = it
                        phase = ConnectionPhase.DISCONNECTED
                        page = AppPage.HOME
                        status = null
                        // Also clears the pending password and the message.
                        resetRegistrationFlow()
                        refreshAll()
                    }
                    .onFailure { message = verificationError(it) }
            }
        }
    }

    /**
     * Each attempt generates a new key pair. Only the fields for the action are used: email and
     * password for LOGIN, those plus name for REGISTER (blank becomes null), and code alone for
     * ACTIVATE.
     */
    fun authenticate(action: AuthAction, email: String, password: String, name: String, code: String) {
        if (busy) return
        busy = true
        message = null
        worker.execute {
            val result = runCatching {
                val keys = DeviceKeyProvider.generate()
                val deviceName = Build.MODEL ?: "Android"
                val auth = when (action) {
                    AuthAction.LOGIN -> api.login(email.trim(), password, deviceName, keys.publicKey)
                    AuthAction.REGISTER -> api.register(email.trim(), password, name.trim().ifBlank { null }, deviceName, keys.publicKey)
                    AuthAction.ACTIVATE -> api.activate(code.trim(), deviceName, keys.publicKey)
                }
                StoredSession(auth.accessToken, keys, auth.profile).also(sessionStore::save)
            }
            main.post {
                busy = false
                result
                    .onSuccess {
                        session = it
                        phase = ConnectionPhase.DISCONNECTED
                        page = AppPage.HOME
                        status = null
                        refreshAll()
                    }
                    .onFailure { message = friendlyError(it, action) }
            }
        }
    }

    fun connect() {
        val current = session ?: return
        // CONNECTED and ERROR still pass this check, so connect can run again from either phase.
        if (busy || phase == ConnectionPhase.CONNECTING || phase == ConnectionPhase.DISCONNECTING) return
        busy = true
        phase = ConnectionPhase.CONNECTING
        message = null
        worker.execute {
            // The private key goes straight to the tunnel with the stored profile; no network call
            // is made here.
            val result = runCatching { tunnel.connect(current.profile, current.keys.privateKey) }
            main.post {
                busy = false
                result
                    .onSuccess {
                        phase = ConnectionPhase.CONNECTED
                        failoverPeerId = null
                        connectedSince = System.currentTimeMillis()
                        preferences.edit().putLong("connected_since", connectedSince).apply()
                        refreshStatus()
                    }
                    .onFailure {
                        phase = ConnectionPhase.ERROR
                        message = getApplication<Application>().getString(R.string.vpn_connect_error)
                    }
            }
        }
    }

    /**
     * From any phase except CONNECTED, including ERROR, this returns without doing anything.
     */
    fun disconnect() {
        if (busy || phase != ConnectionPhase.CONNECTED) return
        busy = true
        phase = ConnectionPhase.DISCONNECTING
        message = null
        worker.execute {
            val result = runCatching { tunnel.disconnect() }
            main.post {
                busy = false
                result
                    .onSuccess {
                        phase = ConnectionPhase.DISCONNECTED
                        failoverPeerId = null
                        connectedSince = 0L
                        // Removing the saved start time keeps a later restart from adopting a
                        // stale connection time.
                        preferences.edit().remove("connected_since").apply()
                        status = null
                    }
                    .onFailure {
                        phase = ConnectionPhase.ERROR
                        message = getApplication<Application>().getString(R.string.vpn_disconnect_error)
                    }
            }
        }
    }

    fun selectServer(server: VpnServerOption) {
        val current = session ?: return
        // Server changes are only accepted while disconnected, so the tunnel is never torn down
        // here.
        if (busy || phase != ConnectionPhase.DISCONNECTED || !server.available) return
        // The automatic RU option needs no new profile while already on a Russian node
        val autoAlreadyCovered = server.autoFailover && current.profile.serverRegion == "Russia"
        // Picking the server already in use, or an automatic option that is already covered, only
        // goes home without a request.
        if (current.profile.serverName == server.name || autoAlreadyCovered) {
            page = AppPage.HOME
            return
        }
        busy = true
        message = null
        worker.execute {
            val result = runCatching {
                // Fetches the profile for the chosen server. It takes effect on the next connect.
                val profile = api.profile(current.accessToken, server.name)
                current.copy(profile = profile).also(sessionStore::save)
            }
            main.post {
                busy = false
                result
                    .onSuccess {
                        session = it
                        status = null
                        failoverPeerId = null
                        page = AppPage.HOME
                        refreshStatus()
                    }
                    .onFailure {
                        if (it.isUnauthorized()) expireSession() else message = friendlyError(it)
                    }
            }
        }
    }

    fun removeDevice(device: DeviceInfo) {
        val current = session ?: return
        // The current device cannot be removed. After a removal succeeds, refreshAccount reloads
        // the device list.
        if (busy || device.current) return
        busy = true
        message = null
        worker.execute {
            val result = runCatching { api.removeDevice(current.accessToken, device.id) }
            main.post {
                busy = false
                result.onSuccess { refreshAccount() }
                result.onFailure { if (it.isUnauthorized()) expireSession() else message = friendlyError(it) }
            }
        }
    }

    /**
     * Success, or a 401 meaning the token is already invalid, both count as signed out. The tunnel
     * is disconnected and the store cleared on the worker before the main thread clears state. Any
     * other failure keeps the session and tunnel and shows a network message.
     */
    fun logout() {
        val current = session ?: return
        if (busy) return
        busy = true
        message = null
        worker.execute {
            val logoutResult = runCatching { api.logout(current.accessToken) }
            // exceptionOrNull() is null on success; isUnauthorized is declared on a nullable
            // receiver, so null yields false.
            if (logoutResult.isSuccess || logoutResult.exceptionOrNull().isUnauthorized()) {
                runCatching { tunnel.disconnect() }
                sessionStore.clear()
            }
            main.post {
                busy = false
                if (logoutResult.isSuccess || logoutResult.exceptionOrNull().isUnauthorized()) {
                    clearSession()
                } else {
                    message = getApplication<Application>().getString(R.string.logout_network_error)
                }
            }
        }
    }

    fun refreshAll() {
        // These queue three independent jobs that run one after another on the worker.
        refreshAccount()
        refreshServers()
        refreshStatus()
    }

    fun refreshServers() {
        val token = session?.accessToken ?: return
        serversLoading = true
        worker.execute {
            val result = runCatching { api.servers(token) }
            main.post {
                // A result for a token that is no longer the session's token, because of sign-out
                // or a new login, is dropped.
                if (session?.accessToken != token) return@post
                serversLoading = false
                result
                    .onSuccess { servers = it }
                    .onFailure { if (it.isUnauthorized()) expireSession() else message = friendlyError(it) }
            }
        }
    }

    fun refreshAccount() {
        val token = session?.accessToken ?: return
        worker.execute {
            // The two calls run one after the other. If either fails, neither account nor devices
            // is updated.
            val result = runCatching { Pair(api.me(token), api.devices(token)) }
            main.post {
                if (session?.accessToken != token) return@post
                result
                    .onSuccess {
                        account = it.first
                        devices = it.second
                    }
                    .onFailure { if (it.isUnauthorized()) expireSession() else message = friendlyError(it) }
            }
        }
    }

    fun refreshStatus() {
        val current = session ?: return
        if (statusPending) return
        statusPending = true
        worker.execute {
            val result = runCatching { api.status(current.accessToken, current.profile.peerId) }
            main.post {
                // Cleared before the staleness check, so a stale result still frees the slot for
                // the next request.
                statusPending = false
                // A result is dropped if the token or peer changed meanwhile, for example after a
                // server change or failover.
                if (session?.accessToken != current.accessToken || session?.profile?.peerId != current.profile.peerId) return@post
                result
                    .onSuccess {
                        status = it
                        // Going online clears the failover mark, so a later outage on the same
                        // peer may fail over again.
                        if (it.online) failoverPeerId = null else maybeStartRuFailover(current)
                    }
                    .onFailure {
                        // Any non-401 failure of the status call is treated like an offline
                        // status.
                        if (it.isUnauthorized()) expireSession() else maybeStartRuFailover(current)
                    }
            }
        }
    }

    private fun maybeStartRuFailover(current: StoredSession) {
        // The tunnel must have been up for at least 20 000 ms. Connected 15 000 ms ago means no
        // failover; 25 000 ms ago passes. A connectedSince of 0 never counts as settled.
        val settledTunnel = connectedSince > 0L && System.currentTimeMillis() - connectedSince >= 20_000L
        if (current.profile.serverRegion != "Russia" || phase != ConnectionPhase.CONNECTED || busy || failoverInProgress || !settledTunnel) return
        if (failoverPeerId == current.profile.peerId) return
        startRuFailover(current)
    }

    /**
     * Asks for a replacement profile, passing "VPN-RZ-RU-AUTO" and the current server name. A
     * reply with the same name or endpoint is rejected before the tunnel is touched. Otherwise the
     * tunnel is disconnected, reconnected with the replacement and the new session is saved.
     */
    private fun startRuFailover(current: StoredSession) {
        failoverInProgress = true
        failoverPeerId = current.profile.peerId
        busy = true
        message = getApplication<Application>().getString(R.string.failover_switching)
        worker.execute {
            var tunnelTouched = false
            val result = runCatching {
                val replacement = api.profile(current.accessToken, "VPN-RZ-RU-AUTO", current.profile.serverName)
                if (replacement.serverName == current.profile.serverName || replacement.endpoint == current.profile.endpoint) {
                    throw IOException("No alternate RU node")
                }
                tunnel.disconnect()
                // Set only after disconnect returns, so it shows whether the old tunnel was
                // already taken down.
                tunnelTouched = true
                tunnel.connect(replacement, current.keys.privateKey)
                current.copy(profile = replacement).also(sessionStore::save)
            }
            main.post {
                failoverInProgress = false
                busy = false
                result
                    .onSuccess {
                        session = it
                        status = null
                        phase = ConnectionPhase.CONNECTED
                        connectedSince = System.currentTimeMillis()
                        preferences.edit().putLong("connected_since", connectedSince).apply()
                        message = getApplication<Application>().getString(R.string.failover_complete)
                        refreshStatus()
                    }
                    .onFailure {
                        // A failure before the tunnel was touched leaves the old tunnel up, so
                        // phase stays CONNECTED. failoverPeerId stays set, so this peer is not
                        // retried, and a 401 here shows a message instead of expiring the session.
                        // The next reconcileTunnel brings phase in line with the real tunnel.
                        phase = if (tunnelTouched) ConnectionPhase.ERROR else ConnectionPhase.CONNECTED
                        message = friendlyError(it)
                    }
            }
        }
    }

    /**
     * Skipped during connect and disconnect. A failing check changes nothing, and results arriving
     * while busy or signed out are ignored.
     */
    private fun reconcileTunnel() {
        if (phase == ConnectionPhase.CONNECTING || phase == ConnectionPhase.DISCONNECTING) return
        worker.execute {
            val connected = runCatching { tunnel.isConnected() }.getOrNull() ?: return@execute
            main.post {
                if (session == null || busy) return@post
                if (connected && phase != ConnectionPhase.CONNECTED) {
                    phase = ConnectionPhase.CONNECTED
                    countFromNowIfUnknown()
                }
                if (!connected && phase == ConnectionPhase.CONNECTED) {
                    // Only the in-memory start time is cleared here; the saved preference is left
                    // as it is.
                    phase = ConnectionPhase.DISCONNECTED
                    connectedSince = 0L
                }
            }
        }
    }

    /** A tunnel found up with no known start time counts from now, and that time is saved. */
    private fun countFromNowIfUnknown() {
        if (connectedSince != 0L) return
        connectedSince = System.currentTimeMillis()
        preferences.edit().putLong("connected_since", connectedSince).apply()
    }

    /**
     * clearSession runs at once on the main thread. The tunnel disconnect and store clear are
     * queued behind any jobs already on the worker.
     */
    private fun expireSession() {
        worker.execute {
            runCatching { tunnel.disconnect() }
            sessionStore.clear()
        }
        clearSession()
        message = getApplication<Application>().getString(R.string.session_expired)
    }

    /**
     * Resets all per-user state in memory and removes the saved start time. Callers handle the
     * tunnel and the store; busy is not touched.
     */
    private fun clearSession() {
        session = null
        phase = ConnectionPhase.DISCONNECTED
        page = AppPage.HOME
        status = null
        account = null
        devices = emptyList()
        servers = emptyList()
        connectedSince = 0L
        registrationStage = RegistrationStage.DETAILS
        verificationChallengeId = null
        pendingRegistrationIdentifier = null
        pendingRegistrationChannel = null
        pendingRegistrationPassword = null
        failoverPeerId = null
        failoverInProgress = false
        preferences.edit().remove("connected_since").apply()
    }

    /**
     * Declared on a nullable receiver so logout can pass exceptionOrNull() directly.
     */
    private fun Throwable?.isUnauthorized(): Boolean = this is ApiException && statusCode == 401

    /**
     * Status codes are checked before exception types. A 400 and any unmatched error, including
     * other IOExceptions, both map to verification_failed.
     */
    private fun verificationError(error: Throwable): String {
        val app = getApplication<Application>()
        return when {
            error is ApiException && error.statusCode == 503 -> app.getString(R.string.verification_provider_unavailable)
            error is ApiException && error.statusCode == 409 -> app.getString(R.string.contact_already_registered)
            error is ApiException && error.statusCode == 429 -> app.getString(R.string.too_many_attempts)
            error is ApiException && error.statusCode == 400 -> app.getString(R.string.verification_failed)
            error is UnknownHostException || error is SocketTimeoutException -> app.getString(R.string.network_unavailable)
            error is SSLException -> app.getString(R.string.secure_connection_error)
            else -> app.getString(R.string.verification_failed)
        }
    }

    /**
     * Row order matters. A 401 during LOGIN means invalid credentials and is matched before the
     * general 401 session message. A 409 is mapped only for REGISTER and LOGIN; other actions fall
     * through to the later rows.
     */
    private fun friendlyError(error: Throwable, action: AuthAction? = null): String {
        val app = getApplication<Application>()
        return when {
            error is UnknownHostException || error is SocketTimeoutException -> app.getString(R.string.network_unavailable)
            error is SSLException -> app.getString(R.string.secure_connection_error)
            error is ApiException && error.statusCode == 429 -> app.getString(R.string.too_many_attempts)
            error is ApiException && error.statusCode == 401 && action == AuthAction.LOGIN -> app.getString(R.string.invalid_credentials)
            error is ApiException && error.statusCode == 409 && action == AuthAction.REGISTER -> app.getString(R.string.email_or_device_exists)
            error is ApiException && error.statusCode == 409 && action == AuthAction.LOGIN -> app.getString(R.string.device_limit_error)
            error is ApiException && error.statusCode == 400 && action == AuthAction.ACTIVATE -> app.getString(R.string.invalid_code)
            error is ApiException && error.statusCode == 503 -> app.getString(R.string.server_unavailable)
            error is ApiException && error.statusCode == 401 -> app.getString(R.string.session_expired)
            error is IOException -> app.getString(R.string.network_unavailable)
            else -> app.getString(R.string.generic_error)
        }
    }

    override fun onCleared() {
        stop()
        pendingRegistrationPassword = null
        // shutdownNow interrupts the running job and discards queued ones. Main-thread posts
        // already queued can still run after this.
        worker.shutdownNow()
        super.onCleared()
    }
}
