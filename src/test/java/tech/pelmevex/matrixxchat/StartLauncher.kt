package tech.pelmevex.matrixxchat

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start command (see the README), not a test: starts the server stand-in, launches
 * MainActivity (with the VIEW intent of -Dlaunch.uri, if given), lets it settle, prints what the
 * screen shows and saves a screenshot to app/target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        startProgramHost().use {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            // Without the property the activity gets a plain explicit intent. With it, the intent
            // becomes ACTION_VIEW with the parsed URI as data.
            System.getProperty("launch.uri")?.let { uri -> intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri)) }
            ActivityScenario.launch<MainActivity>(intent).use {
                // A fixed 50 rounds: 50 × 100 ms gives 5 seconds of compose time, and the real
                // sleeps let server replies arrive. Unlike settleUntil, no condition is checked.
                repeat(50) {
                    compose.mainClock.advanceTimeBy(100)
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(100)
                }
                compose.waitForIdle()
                println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
                // The path is relative, so it resolves against the JVM's working directory.
                val screenshot = File("target/start-screen.png")
                // PNG is lossless, so the quality value 100 has no effect.
                screenshot.outputStream().use { out ->
                    compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                println("Screenshot: ${screenshot.absolutePath}")
            }
        }
    }
}
