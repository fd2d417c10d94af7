/*
 * Runs Compose UI checks on MainActivity against a local API server that each test instance starts
 * and closes after the test. The first test expects the sign-in screen on a fresh start and an
 * error message after each of two bad submits. The second test stores a signed-in session first,
 * then launches twice with that same session: plainly, expecting the home screen, and with the
 * auth_preview extra, expecting sign-in.
 */
package com.evlenor.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * An empty rule launches no activity itself; launchApp does, and the rule then finds nodes in
     * that activity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit makes a new instance per test, so the server and its URL property exist before
     * storeSignedInSession or the app call the API.
     */
    private val server = startApiServer()

    @After fun stopServer() = server.close()

    @Test
    fun startsOnSignInAndChecksTheFormLocally() {
        launchApp().use {
            rule.onNodeWithText(text(R.string.login_title)).assertExists()
            rule.onNodeWithText(text(R.string.login)).performClick()
            rule.onNodeWithText(text(R.string.invalid_identifier)).assertExists()
            // Index 0 is the first editable field in tree order, filled with the identifier; index
            // 1 takes the password.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("anna@example.com")
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("short")
            rule.onNodeWithText(text(R.string.login)).performClick()
            rule.onNodeWithText(text(R.string.short_password)).assertExists()
        }
    }

    @Test
    fun storedSessionStartsOnHomeUnlessAuthPreviewIsAsked() {
        storeSignedInSession()
        launchApp().use {
            rule.onNodeWithText(text(R.string.unprotected)).assertExists()
        }
        // The stored session is still there, so only the auth_preview extra separates this launch
        // from the first.
        val preview = Intent(app, MainActivity::class.java).putExtra("auth_preview", true)
        launchApp(preview).use {
            rule.onNodeWithText(text(R.string.login_title)).assertExists()
        }
    }
}
