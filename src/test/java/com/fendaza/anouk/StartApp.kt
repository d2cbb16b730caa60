/*
 * Starts the AnoukStub server, waits up to ten seconds of real time for MainActivity to show "Se
 * connecter", then saves a capture of the whole screen as a PNG, creating the folder first if it
 * is missing.
 */
package com.fendaza.anouk

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.fendaza.anouk.stub.AnoukStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): the server stand-in, then MainActivity under Robolectric; what the
 * screen shows is saved as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // The rule has already launched the activity when the server starts; the wait below gives
        // the app time to reach sign-in.
        AnoukStub.start()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Se connecter").fetchSemanticsNodes().isNotEmpty() }
        val image = rule.onRoot().captureToImage().asAndroidBitmap()
        val file = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
