/*
 * Covers the signed-out flows of MainActivity. These are login by phone or email with its mapped
 * refusals, one-time-code activation, two-step emailed-code registration with its resend
 * countdown, and logout, token revocation and failed logout. One direct API claim call is also
 * checked. Fields are found by index among nodes with a set-text action, and mode links by their
 * blank labels, so the order of elements on the auth screen matters.
 */
package com.evlenor.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = startApiServer()

    @After fun stopServer() = server.close()

    /**
     * Indexes all editable fields in tree order; 0 is the first field shown.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    /** The auth screen's mode links, whose labels are blank: in the login mode, register then code. */
    private fun blankLink(index: Int) = rule.onAllNodes(hasClickAction() and hasText("") and !hasSetTextAction())[index]

    /**
     * The unprotected headline appears only on the signed-in home page, so seeing it means sign-in
     * finished.
     */
    private fun signedInHome() = rule.waitForText(text(R.string.unprotected))

    @Test
    fun logsInWithEmailOrPhoneAndMapsRefusals() {
        // Two stored sessions fill the account's device slots. Clearing the local one then opens
        // the app at sign-in, so the first login is refused with device_limit_error.
        storeSignedInSession()
        storeSignedInSession()
        SecureSessionStore(app).clear()
        launchApp().use {
            field(0).performTextInput("+7 916 123-45-67")
            field(1).performTextInput("anna-pass-1")
            rule.onNodeWithText(text(R.string.login)).performClick()
            rule.waitForText(text(R.string.device_limit_error))
            field(1).performTextReplacement("wrong-pass-1")
            rule.onNodeWithText(text(R.string.login)).performClick()
            rule.waitForText(text(R.string.invalid_credentials))
            field(0).performTextReplacement("max@example.com")
            field(1).performTextReplacement("max-pass-12")
            rule.onNodeWithText(text(R.string.login)).performClick()
            signedInHome()
            assertNotNull(SecureSessionStore(app).load())
        }
    }

    @Test
    fun activatesWithAOneTimeCode() {
        launchApp().use {
            // With the field still empty, tapping activate must show the enter_code prompt before
            // any code is tried.
            blankLink(1).performClick()
            rule.onNodeWithText(text(R.string.activate)).performClick()
            rule.onNodeWithText(text(R.string.enter_code)).assertExists()
            field(0).performTextInput("RZ-0000-0000")
            rule.onNodeWithText(text(R.string.activate)).performClick()
            rule.waitForText(text(R.string.invalid_code))
            field(0).performTextReplacement("RZ-7Q2M-K8LP")
            rule.onNodeWithText(text(R.string.activate)).performClick()
            signedInHome()
        }
    }

    @Test
    fun registersWithAnEmailedCode() {
        val email = "new.user@example.com"
        launchApp().use {
            blankLink(0).performClick()
            field(0).performTextInput(email)
            field(1).performTextInput("secret-pass")
            field(2).performTextInput("other-pass")
            rule.onNodeWithText(text(R.string.send_verification_codes)).performClick()
            rule.onNodeWithText(text(R.string.password_mismatch)).assertExists()
            field(2).performTextReplacement("secret-pass")
            rule.onNodeWithText(text(R.string.send_verification_codes)).performClick()
            rule.waitForText(text(R.string.verification_sent))
            val first = server.lastCode(email)!!
            // A code containing a letter is refused locally with invalid_otp, without a server
            // call.
            field(0).performTextInput("12a")
            rule.onNodeWithText(text(R.string.confirm_and_register)).performClick()
            rule.onNodeWithText(text(R.string.invalid_otp)).assertExists()
            // Computes (first + 1) mod 1,000,000 padded to six digits, for example 999999 becomes
            // 000000, so the code is always well-formed but wrong. No tap follows: entering six
            // digits submits on its own, as at the final step.
            field(0).performTextReplacement("%06d".format((first.toInt() + 1) % 1_000_000))
            rule.waitForText(text(R.string.verification_failed))

            // The resend link opens after the 60-second countdown and asks for a new code.
            rule.onNodeWithText(text(R.string.resend_code_in, 60)).assertExists()
            // mainClock drives the Compose countdown, so the 60-second wait is virtual.
            rule.mainClock.advanceTimeBy(61_000)
            rule.onNodeWithText(text(R.string.resend_code)).performClick()
            rule.waitForText(text(R.string.verification_sent))
            assertNotEquals(first, server.lastCode(email))
            rule.mainClock.advanceTimeBy(61_000)
            // The link returns only after another 61 seconds, which shows the countdown restarted
            // with the resend.
            rule.onNodeWithText(text(R.string.resend_code)).assertExists()

            // Back to the details step, then a fresh code completes the registration.
            blankLink(0).performClick()
            rule.onNodeWithText(text(R.string.register_title)).assertExists()
            rule.onNodeWithText(text(R.string.send_verification_codes)).performClick()
            rule.waitForText(text(R.string.verification_sent))
            field(0).performTextInput(server.lastCode(email)!!)
            signedInHome()
            assertNotNull(SecureSessionStore(app).load())
        }
    }

    @Test
    fun logoutAndARevokedTokenEndTheSession() {
        storeSignedInSession()
        launchApp().use {
            rule.onNodeWithText(text(R.string.account)).performClick()
            rule.onNodeWithText(text(R.string.logout)).performClick()
            rule.waitForText(text(R.string.login_title))
            assertNull(SecureSessionStore(app).load())
        }

        val session = storeSignedInSession()
        launchApp().use {
            signedInHome()
            // The token is revoked through the API outside the app. The next poll must notice it,
            // clear the stored session and show session_expired.
            ApiClient().logout(session.accessToken)
            rule.runPoll()
            rule.waitForText(text(R.string.session_expired))
            rule.onNodeWithText(text(R.string.login_title)).assertExists()
            assertNull(SecureSessionStore(app).load())
        }

        storeSignedInSession()
        launchApp().use {
            rule.onNodeWithText(text(R.string.account)).performClick()
            // Closing the server before logout makes the call fail. The stored session must then
            // survive.
            server.close()
            rule.onNodeWithText(text(R.string.logout)).performClick()
            rule.waitForText(text(R.string.logout_network_error))
            assertNotNull(SecureSessionStore(app).load())
        }
    }

    @Test
    fun claimLinksAnEmailToACodeActivatedAccount() {
        val api = ApiClient()
        // A code-activated account starts with no login; claim attaches an email and password to
        // it.
        val auth = api.activate("RZ-4D9X-T3VN", "Pixel", DeviceKeyProvider.generate().publicKey)
        assertEquals(false, api.me(auth.accessToken).hasLogin)
        api.claim(auth.accessToken, "claimed@example.com", "claimed-pass")
        val account = api.me(auth.accessToken)
        assertTrue(account.hasLogin)
        assertEquals("claimed@example.com", account.email)
    }
}
