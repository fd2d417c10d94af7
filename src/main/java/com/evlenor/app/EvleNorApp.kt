/*
 * Builds every screen from state held by EvleNorViewModel and sends each tap back to it as a
 * method call. EvleNorApp first chooses between the sign-in gate and a Scaffold. Both the bottom
 * bar and the page switch in that Scaffold key off model.page. Each page composable reads the
 * session and model state directly and calls navigate, selectServer, removeDevice, setTheme and
 * similar methods. Panel, Title, Caption and Detail give all pages the same card and text styles.
 * regionName and byteSize turn raw server values into localized strings.
 */
package com.evlenor.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The whole app UI: the sign-in screen without a session (or when showAuthWindow asks for it),
 * else the signed-in pages around a bottom navigation bar.
 */
@Composable
fun EvleNorApp(model: EvleNorViewModel, onToggle: () -> Unit, showAuthWindow: Boolean) {
    // Read once into a local so the signed-in branch below gets a non-null smart-cast
    // StoredSession to pass to the pages.
    val session = model.session
    // When showAuthWindow is true the gate is shown even though a session exists. The session
    // itself is left untouched in the model.
    if (session == null || showAuthWindow) {
        // Login and code submits pass an empty string as authenticate's fourth argument.
        // Registration goes through the model's separate verified-registration methods.
        AccountGateScreen(
            registrationStage = model.registrationStage,
            busy = model.busy,
            serverMessage = model.message,
            onSubmit = { action, email, password, code -> model.authenticate(action, email, password, "", code) },
            onStartRegistration = model::startVerifiedRegistration,
            onCompleteRegistration = model::completeVerifiedRegistration,
            onResendRegistration = model::resendVerification,
            onResetRegistration = model::resetRegistrationFlow,
            onDismissMessage = model::dismissMessage,
        )
        // The early return keeps the Scaffold and pages out of the composition entirely while the
        // gate is up.
        return
    }
    Scaffold(
        topBar = { EvleNorBrandMark(Modifier.padding(horizontal = 18.dp, vertical = 12.dp), compact = true) },
        bottomBar = {
            NavigationBar {
                // Each triple is page, icon and label resource, in left-to-right bar order.
                // PREMIUM has no item of its own, so ACCOUNT stays highlighted while it is open.
                listOf(
                    Triple(AppPage.HOME, Icons.Outlined.Home, R.string.home),
                    Triple(AppPage.SERVERS, Icons.Outlined.Public, R.string.locations),
                    Triple(AppPage.ACCOUNT, Icons.Outlined.AccountCircle, R.string.account),
                    Triple(AppPage.SETTINGS, Icons.Outlined.Settings, R.string.settings),
                ).forEach { (page, icon, label) ->
                    NavigationBarItem(
                        selected = model.page == page || (page == AppPage.ACCOUNT && model.page == AppPage.PREMIUM),
                        onClick = { model.navigate(page) },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A message from any action is shown above whichever page is open until dismissMessage
            // clears it; null shows no panel.
            model.message?.let { message ->
                Panel {
                    Text(message, style = MaterialTheme.typography.bodyMedium)
                    TextButton(model::dismissMessage, Modifier.align(Alignment.End)) { Text(stringResource(R.string.close)) }
                }
            }
            // PREMIUM is reachable only through navigate from the account page, not from the bar.
            when (model.page) {
                AppPage.HOME -> HomePage(model, session, onToggle)
                AppPage.SERVERS -> ServersPage(model, session)
                AppPage.ACCOUNT -> AccountPage(model)
                AppPage.SETTINGS -> SettingsPage(model, session)
                AppPage.PREMIUM -> PremiumPage(model)
            }
        }
    }
}

/**
 * Shows the headline state, the connect toggle, the current-server card and, only while CONNECTED,
 * the live tunnel details.
 */
@Composable
private fun HomePage(model: EvleNorViewModel, session: StoredSession, onToggle: () -> Unit) {
    val status = model.status
    val phase = model.phase
    Panel {
        Text(
            stringResource(
                when (phase) {
                    ConnectionPhase.CONNECTING -> R.string.connecting
                    ConnectionPhase.DISCONNECTING -> R.string.disconnecting
                    ConnectionPhase.ERROR -> R.string.connection_error
                    ConnectionPhase.DISCONNECTED -> R.string.unprotected
                    // Only CONNECTED consults the status report, checked in order: no report yet,
                    // node offline, no handshake, then protected. For example, CONNECTED with
                    // online true and lastHandshakeAt null shows waiting_handshake.
                    ConnectionPhase.CONNECTED -> when {
                        status == null -> R.string.connection_verifying
                        !status.online -> R.string.connection_no_response
                        status.lastHandshakeAt == null -> R.string.waiting_handshake
                        else -> R.string.connection_protected
                    }
                },
            ),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        // Taps during a transition are ignored by MainActivity's toggle anyway.
        val transitional = phase == ConnectionPhase.CONNECTING || phase == ConnectionPhase.DISCONNECTING
        // Disabled during CONNECTING, DISCONNECTING and while the model is busy. The label reads
        // disconnect only in CONNECTED, so ERROR offers connect again.
        Button(onToggle, Modifier.fillMaxWidth().height(56.dp), enabled = !transitional && !model.busy, shape = RoundedCornerShape(28.dp)) {
            Text(stringResource(if (phase == ConnectionPhase.CONNECTED) R.string.disconnect else R.string.connect))
        }
    }
    // The whole card is a shortcut to the server list.
    Panel(Modifier.clickable { model.navigate(AppPage.SERVERS) }) {
        Caption(stringResource(R.string.current_server))
        Text(session.profile.serverName, style = MaterialTheme.typography.titleMedium)
        Text(regionName(session.profile.serverRegion), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // status can still be null just after connecting. The address then falls back to the profile's
    // address, and the byte counts fall back to status_unknown.
    if (phase == ConnectionPhase.CONNECTED) {
        val unknown = stringResource(R.string.status_unknown)
        Panel {
            Text(stringResource(R.string.connection_details), style = MaterialTheme.typography.titleMedium)
            Detail(R.string.vpn_address, status?.address ?: session.profile.address)
            Detail(R.string.vpn_engine, "AmneziaWG")
            Detail(R.string.received, status?.let { byteSize(it.downloadBytes) } ?: unknown)
            Detail(R.string.sent, status?.let { byteSize(it.uploadBytes) } ?: unknown)
        }
    }
}

/**
 * Lists the model's servers and lets the user pick one only while fully disconnected. In any other
 * phase a warning shows and every card is unclickable.
 */
@Composable
private fun ServersPage(model: EvleNorViewModel, session: StoredSession) {
    Title(R.string.choose_server)
    // ERROR, CONNECTING and DISCONNECTING all block switching; only DISCONNECTED allows it.
    val canSwitch = model.phase == ConnectionPhase.DISCONNECTED
    if (!canSwitch) Text(stringResource(R.string.server_switch_requires_disconnect), color = MaterialTheme.colorScheme.error)
    // The empty-list branch shows a spinner while serversLoading, otherwise the empty message with
    // a retry that calls refreshServers.
    if (model.servers.isEmpty()) {
        if (model.serversLoading) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator()
                Text(stringResource(R.string.loading))
            }
        } else {
            Text(stringResource(R.string.servers_empty))
            Button(model::refreshServers) { Text(stringResource(R.string.servers_retry)) }
        }
    }
    model.servers.forEach { server ->
        val load = when {
            server.activePeers >= server.capacity -> R.string.server_full
            !server.available -> if (server.autoFailover) R.string.server_auto_unavailable else R.string.server_unavailable
            else -> R.string.server_available
        }
        // Unavailable servers stay listed but ignore taps. A full server that is still available
        // can be selected.
        Panel(Modifier.clickable(enabled = canSwitch && server.available && !model.busy) { model.selectServer(server) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Auto-failover entries show a fixed localized label and description instead of
                // their own name and region.
                Text(
                    if (server.autoFailover) stringResource(R.string.russia_auto) else server.name,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The selected marker is matched by name against the session profile, so it
                // follows the profile rather than the list position.
                if (session.profile.serverName == server.name) Caption(stringResource(R.string.server_selected))
            }
            Text(if (server.autoFailover) stringResource(R.string.auto_failover_description) else regionName(server.region))
            Caption("${stringResource(load)} · ${server.activePeers}/${server.capacity}")
        }
    }
}

/**
 * Shows the account details and device list once model.account has loaded. Removing another device
 * goes through a confirmation dialog driven by local state.
 */
@Composable
private fun AccountPage(model: EvleNorViewModel) {
    Title(R.string.account)
    val account = model.account
    // Holds the device awaiting confirmation; null means no dialog. remember keeps it across
    // recompositions of this page.
    var removing by remember { mutableStateOf<DeviceInfo?>(null) }
    // Until the account loads, only a loading text and a retry show. The logout button below is
    // available in both cases.
    if (account == null) {
        Text(stringResource(R.string.loading))
        TextButton(model::refreshAccount) { Text(stringResource(R.string.retry)) }
    } else {
        Panel {
            Detail(R.string.email, account.email ?: stringResource(R.string.email_not_linked))
            account.phone?.let { Detail(R.string.phone, it) }
            Detail(
                R.string.account_plan,
                stringResource(
                    when {
                        // lifetime is checked before plan, so a lifetime account reads
                        // plan_lifetime whatever plan holds. Any plan string other than "premium"
                        // reads as free.
                        account.lifetime -> R.string.plan_lifetime
                        account.plan == "premium" -> R.string.plan_premium
                        else -> R.string.plan_free
                    },
                ),
            )
            // Only the "active" status is localized; any other value is shown as received.
            account.subscriptionStatus?.let { Detail(R.string.subscription_status, if (it == "active") stringResource(R.string.subscription_active) else it) }
            // take(10) keeps the first ten characters, which for an ISO-8601 timestamp is the
            // yyyy-MM-dd date part.
            account.expiresAt?.let { Caption(stringResource(R.string.subscription_ends, it.take(10))) }
            OutlinedButton({ model.navigate(AppPage.PREMIUM) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.premium)) }
        }
        Panel {
            Row {
                Text(stringResource(R.string.devices), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Caption(stringResource(R.string.device_count, account.activeDevices, account.deviceLimit))
            }
            model.devices.forEach { device ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(device.name)
                        Caption(device.platform)
                    }
                    // The current device gets a label instead of a remove button, so it cannot be
                    // removed from this list.
                    if (device.current) {
                        Caption(stringResource(R.string.this_device))
                    } else {
                        TextButton({ removing = device }, enabled = !model.busy) { Text(stringResource(R.string.remove_device)) }
                    }
                }
            }
        }
    }
    OutlinedButton(model::logout, Modifier.fillMaxWidth(), enabled = !model.busy) { Text(stringResource(R.string.logout)) }
    // Confirm clears removing before calling removeDevice, so the dialog closes at once. Dismiss
    // and cancel only clear it.
    removing?.let { device ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text(stringResource(R.string.remove_device_title)) },
            text = { Text(stringResource(R.string.remove_device_body)) },
            confirmButton = { TextButton({ removing = null; model.removeDevice(device) }) { Text(stringResource(R.string.remove_device)) } },
            dismissButton = { TextButton({ removing = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Offers the theme choice and shows the installed version plus the profile's peer id and endpoint
 * for diagnostics.
 */
@Composable
private fun SettingsPage(model: EvleNorViewModel, session: StoredSession) {
    Title(R.string.settings)
    Panel {
        Text(stringResource(R.string.theme), style = MaterialTheme.typography.titleMedium)
        listOf(ThemeChoice.SYSTEM to R.string.theme_system, ThemeChoice.LIGHT to R.string.theme_light, ThemeChoice.DARK to R.string.theme_dark)
            .forEach { (choice, label) ->
                Row(
                    Modifier.fillMaxWidth().selectable(model.themeChoice == choice, role = Role.RadioButton) { model.setTheme(choice) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onClick null the button only mirrors the selection. The row's
                    // selectable modifier handles the tap, so the whole row is one radio target.
                    RadioButton(selected = model.themeChoice == choice, onClick = null)
                    Text(stringResource(label), Modifier.padding(start = 12.dp))
                }
            }
    }
    Panel {
        val context = LocalContext.current
        Text(stringResource(R.string.about), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.app_name))
        Caption(stringResource(R.string.brand_subtitle))
        // versionName may be null; orEmpty passes an empty string to the format instead.
        Caption(stringResource(R.string.version, context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()))
    }
    Panel {
        Text(stringResource(R.string.diagnostics), style = MaterialTheme.typography.titleMedium)
        Caption(session.profile.peerId)
        Caption(session.profile.endpoint)
    }
}

@Composable
private fun PremiumPage(model: EvleNorViewModel) {
    // Back always goes to ACCOUNT, the page whose button opens this one.
    TextButton({ model.navigate(AppPage.ACCOUNT) }) { Text(stringResource(R.string.back)) }
    Title(R.string.premium_title)
    Panel {
        Text(stringResource(R.string.premium_description))
        Text(stringResource(R.string.premium_device_feature))
        Text(stringResource(R.string.premium_price), fontWeight = FontWeight.Bold)
        Caption(stringResource(R.string.premium_no_charge))
    }
    // The app has no billing: nothing can be bought here.
    Text(stringResource(R.string.premium_payment_unavailable), color = MaterialTheme.colorScheme.error)
}

/**
 * Every card fills the width. The caller's modifier, such as clickable, comes first in the chain,
 * ahead of fillMaxWidth.
 */
@Composable
private fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // Content runs in a padded Column, so every panel spaces its children 8 dp apart.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun Title(text: Int) {
    Text(stringResource(text), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
}

@Composable
private fun Caption(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * The label takes the remaining width, which pushes the value to the right edge.
 */
@Composable
private fun Detail(label: Int, value: String) {
    Row {
        Text(stringResource(label), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun regionName(region: String): String = when (region) {
    "Russia" -> stringResource(R.string.russia)
    "Netherlands" -> stringResource(R.string.netherlands)
    else -> region
}

/** Byte counts in the largest unit that keeps the number at or above 1, e.g. 1536 -> "1.5 КБ". */
@Composable
private fun byteSize(bytes: Long): String = when {
    // Thresholds are powers of 1024. Below 1024 the raw Long is formatted; above it the division
    // is done in Double so the format gets a fraction. For example, 5242880 / 1048576 = 5.0
    // megabytes.
    bytes < 1024L -> stringResource(R.string.size_bytes, bytes)
    bytes < 1024L * 1024 -> stringResource(R.string.size_kilobytes, bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> stringResource(R.string.size_megabytes, bytes / (1024.0 * 1024))
    else -> stringResource(R.string.size_gigabytes, bytes / (1024.0 * 1024 * 1024))
}
