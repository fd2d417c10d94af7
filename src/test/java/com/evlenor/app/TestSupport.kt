package com.evlenor.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evlenor.server.ApiServer
import java.time.Duration
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

/** Starts the stand-in API server and points the app's ApiClient at it. */
fun startApiServer(): ApiServer = ApiServer().also { System.setProperty("evlenor.api.url", it.url) }

/** Signs a seeded account in through the API and stores the session, as a sign-in would. */
fun storeSignedInSession(email: String = "anna@example.com", password: String = "anna-pass-1"): StoredSession {
    val keys = DeviceKeyProvider.generate()
    val auth = ApiClient().login(email, password, "Pixel", keys.publicKey)
    // The stored session keeps the same key pair whose public key the server registered for this
    // device.
    return StoredSession(auth.accessToken, keys, auth.profile).also(SecureSessionStore(app)::save)
}

/**
 * Launches MainActivity. Lifecycle's AndroidViewModelFactory keeps the first Application it saw in
 * a static field, which outlives Robolectric's per-test Application; it is dropped first so the
 * view model gets this test's Application.
 */
fun launchApp(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(intent)
}

fun ActivityScenario<MainActivity>.model(): EvleNorViewModel {
    lateinit var model: EvleNorViewModel
    // onActivity runs on the main thread and returns only after the block ran, so model is set by
    // the next line.
    onActivity { model = ViewModelProvider(it)[EvleNorViewModel::class.java] }
    return model
}

/**
 * Fails the test if no node shows the text within 15 000 ms; with substring, a partial match
 * counts.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Lets the model's 5-second status poll run once. */
fun ComposeTestRule.runPoll() {
    // Moves the paused main looper's clock 5 s ahead, running what falls due in that time;
    // waitForIdle then lets Compose settle on the result.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    waitForIdle()
}
