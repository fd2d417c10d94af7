/*
 * Drives MainActivity's signed-in pages under Robolectric against a local API server that is
 * started per test and closed in @After. Each test stores a session, launches the app and taps
 * localized labels resolved through text(). It then checks both on-screen text and the view
 * model's state, calling runPoll where a status poll has to happen. connect and pickServer wrap
 * the multi-step flows that several tests share.
 */
package com.evlenor.app

import android.app.Activity
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppPagesTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit creates a new instance per test method, so every test gets a fresh server whose node
     * state it can change or close.
     */
    private val server = startApiServer()

    @After fun stopServer() = server.close()

    /**
     * onNodeWithText fails the test if no node, or more than one node, matches the label.
     */
    private fun click(id: Int) = rule.onNodeWithText(text(id)).performClick()

    /** Taps the toggle and approves the system's VPN consent request that MainActivity starts. */
    private fun ActivityScenario<MainActivity>.connect() {
        click(R.string.connect)
        // Robolectric shows no consent screen. The shadow records the started intent, and
        // receiveResult returns RESULT_OK for it to MainActivity.
        onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        // Returns only once the headline reaches connection_protected, which HomePage shows only
        // with a status that has a handshake.
        rule.waitForText(text(R.string.connection_protected))
    }

    private fun pickServer(name: String) {
        click(R.string.locations)
        rule.waitForText(name)
        rule.onNodeWithText(name).performClick()
    }

    /**
     * Returns the light-status-bar bit: nonzero means light bars, 0 means dark.
     */
    private fun ActivityScenario<MainActivity>.lightStatusBar(): Int {
        var appearance = 0
        onActivity { appearance = it.window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS }
        return appearance
    }

    @Test
    fun connectsAndDisconnectsFromTheHomeToggle() {
        storeSignedInSession()
        launchApp().use { scenario ->
            scenario.connect()
            val status = scenario.model().status!!
            rule.onNodeWithText(status.address).assertExists()
            // The expected text is built the way byteSize formats kilobytes, so this relies on the
            // counts falling between 1 KiB and 1 MiB.
            rule.onNodeWithText(text(R.string.size_kilobytes, status.downloadBytes / 1024.0)).assertExists()
            rule.onNodeWithText(text(R.string.size_kilobytes, status.uploadBytes / 1024.0)).assertExists()
            // The poll turns the phase back to DISCONNECTED if the tunnel is not really up.
            rule.runPoll()
            assertEquals(ConnectionPhase.CONNECTED, scenario.model().phase)
            click(R.string.disconnect)
            rule.waitForText(text(R.string.unprotected))
            rule.runPoll()
            assertEquals(ConnectionPhase.DISCONNECTED, scenario.model().phase)
        }
    }

    /**
     * After the node goes offline, the first poll only reports no response and keeps the server.
     * The swap to the second Russian node needs 20 seconds connected.
     */
    @Test
    fun swapsAnOfflineRussianNodeTwentySecondsAfterConnecting() {
        storeSignedInSession()
        launchApp().use { scenario ->
            pickServer("VPN-RZ-RU-1")
            rule.waitForText(text(R.string.current_server))
            scenario.connect()
            // Marks the connected node offline on the server side; the app notices only on the
            // next poll.
            server.setNodeUp("VPN-RZ-RU-1", false)
            rule.runPoll()
            rule.waitForText(text(R.string.connection_no_response))
            assertEquals("VPN-RZ-RU-1", scenario.model().session!!.profile.serverName)
            // connectedSince is read from the real clock.
            Thread.sleep(20_000)
            rule.runPoll()
            rule.waitForText(text(R.string.failover_complete))
            assertEquals("VPN-RZ-RU-2", scenario.model().session!!.profile.serverName)
            rule.waitForText(text(R.string.connection_protected))
            assertEquals(ConnectionPhase.CONNECTED, scenario.model().phase)
        }
    }

    /**
     * Switching works while disconnected and is blocked once connected. With the server closed,
     * the list is empty and retry shows a network error.
     */
    @Test
    fun listsServersAndSwitchesOnlyWhileDisconnected() {
        storeSignedInSession()
        launchApp().use { scenario ->
            click(R.string.locations)
            rule.waitForText("VPN-RZ-RU-2")
            rule.onNodeWithText("VPN-RZ-NL-1").assertExists()
            rule.onNodeWithText(text(R.string.russia_auto)).assertExists()
            rule.onNodeWithText(text(R.string.server_selected)).assertExists()
            rule.onNodeWithText("VPN-RZ-RU-2").performClick()
            rule.waitForText(text(R.string.current_server))
            assertEquals("VPN-RZ-RU-2", scenario.model().session!!.profile.serverName)
            scenario.connect()
            // The Netherlands card is disabled while connected, so the tap does nothing and the
            // profile stays on RU-2.
            pickServer("VPN-RZ-NL-1")
            rule.onNodeWithText(text(R.string.server_switch_requires_disconnect)).assertExists()
            assertEquals("VPN-RZ-RU-2", scenario.model().session!!.profile.serverName)
        }
        // Closing the server makes the next launch's server fetch fail, which gives the empty-list
        // branch.
        server.close()
        launchApp().use {
            click(R.string.locations)
            rule.waitForText(text(R.string.servers_empty))
            click(R.string.servers_retry)
            rule.waitForText(text(R.string.network_unavailable))
        }
    }

    @Test
    fun listsDevicesAndRemovesAnotherThroughTheDialog() {
        storeSignedInSession()
        // Called twice so the account has two devices, 2 of 2, and one that is not the current
        // device can be removed.
        storeSignedInSession()
        launchApp().use {
            click(R.string.account)
            rule.waitForText(text(R.string.device_count, 2, 2))
            rule.onNodeWithText("anna@example.com").assertExists()
            rule.onNodeWithText("+79161234567").assertExists()
            rule.onNodeWithText(text(R.string.plan_free)).assertExists()
            rule.onNodeWithText(text(R.string.this_device)).assertExists()
            click(R.string.remove_device)
            rule.onNodeWithText(text(R.string.remove_device_title)).assertExists()
            // The dialog's confirm button has the same label as the row button, so the match is
            // limited to nodes inside the dialog.
            rule.onNode(hasText(text(R.string.remove_device)) and hasAnyAncestor(isDialog())).performClick()
            rule.waitForText(text(R.string.device_count, 1, 2))
            rule.onNodeWithText(text(R.string.remove_device)).assertDoesNotExist()
        }
    }

    @Test
    fun darkThemeIsAppliedAndKeptForTheNextStart() {
        storeSignedInSession()
        launchApp().use { scenario ->
            assertNotEquals(0, scenario.lightStatusBar())
            click(R.string.settings)
            click(R.string.theme_dark)
            rule.waitForIdle()
            assertEquals(0, scenario.lightStatusBar())
        }
        launchApp().use { scenario ->
            assertEquals(0, scenario.lightStatusBar())
            click(R.string.settings)
            rule.onNodeWithText(text(R.string.theme_dark)).assertIsSelected()
            // The version line takes versionName from the installed package info.
            rule.onNodeWithText(text(R.string.version, "1.0")).assertExists()
        }
    }

    @Test
    fun premiumOpensFromAccountAndOffersNoPayment() {
        storeSignedInSession()
        launchApp().use {
            click(R.string.account)
            rule.waitForText(text(R.string.premium))
            click(R.string.premium)
            // Reaching this page and back touches no server call; only labels are checked.
            rule.onNodeWithText(text(R.string.premium_title)).assertExists()
            rule.onNodeWithText(text(R.string.premium_payment_unavailable)).assertExists()
            click(R.string.back)
            rule.onNodeWithText(text(R.string.logout)).assertExists()
        }
    }
}
