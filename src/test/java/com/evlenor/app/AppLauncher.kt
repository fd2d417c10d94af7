package com.evlenor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does: MainActivity under Robolectric, against the stand-in API
 * server. Prints the text on the screen and saves it as target/screen.png. Not part of the test
 * run (its name does not end in Test); start it with `mvn test -Dtest=AppLauncher`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * NATIVE graphics mode is needed for view.draw to produce real pixels rather than a blank
     * bitmap.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The nested use blocks close the app first, then the API server.
        startApiServer().use { server ->
            launchApp().use { scenario ->
                rule.waitForIdle()
                // The match-all matcher on the unmerged tree also lists text held inside buttons
                // and other merged nodes.
                val texts = rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                println("Screen of MainActivity (API server ${server.url}):")
                texts.filter { it.isNotBlank() }.forEach { println("  $it") }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's laid-out size, so this runs after
                    // waitForIdle.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Saved target/screen.png")
            }
        }
    }
}
