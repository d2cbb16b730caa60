/*
 * Checks what happens to a scanned QR code: a code from another environment and a card outside the
 * cabinet each get an explanation, and the card's own code opens it. The camera permission is
 * granted through Robolectric's shadow. Since no camera frames arrive, decode finds the scanner
 * among the window views and posts the decoder's success message to the BarcodeView's private
 * result handler, so the screen's callback runs as if a frame had been read.
 */
package com.fendaza.anouk.features.scan

import android.Manifest
import android.app.Application
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.fendaza.anouk.AppTest
import com.fendaza.anouk.features.cards.sell
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.android.R
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanTest : AppTest() {
    /**
     * A depth-first search of the view tree that returns the first DecoratedBarcodeView found, or
     * null.
     */
    private fun find(view: View): DecoratedBarcodeView? =
        view as? DecoratedBarcodeView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }

    /**
     * Hands [text] to the open scanner as its decoder thread does with a decoded frame: a
     * "decode succeeded" message to the BarcodeView's result handler, which calls ScanScreen's callback.
     */
    private fun decode(text: String) {
        // The scanner only appears in a window after the scan screen opens, so this waits up to 10
        // seconds for it.
        rule.waitUntil(10_000) { WindowManagerGlobal.getInstance().windowViews.any { find(it) != null } }
        val view = WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { find(it) }.barcodeView
        // The handler is read by reflection from a private field, so renaming that field in the
        // library breaks this test.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
        // The result carries only the text and the QR format, with no raw bytes, points or source
        // image.
        Message.obtain(handler, R.id.zxing_decode_succeeded, BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
        rule.waitForIdle()
    }

    // A code of the Test environment and a card of no cabinet say why; the card's code opens it.
    @Test fun scannedCodeOpensTheCardOrSaysWhyNot() {
        signedUp()
        val card = sell("Shiatsu", 3, "Léa Martin")
        // The permission is granted before the scanner opens.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        tap("Scanner une carte")
        waitFor("Vise le QR code de la carte du patient.")
        // A code whose host belongs to the Test environment is refused with an explanation, even
        // though it holds a real card id.
        decode("https://test.cabinet-demo.example/cartes/${card.id}")
        waitFor("Cette carte vient d'un autre environnement.")
        // A well-formed id that no card in this cabinet has.
        decode("https://app.cabinet-demo.example/cartes/00000000-0000-4000-8000-000000000000")
        waitFor("Cette carte n'est pas dans ton cabinet.")
        // The upper-cased id still opens the card, so the id is matched without regard to case.
        decode("https://app.cabinet-demo.example/cartes/${card.id.uppercase()}")
        waitFor("0/3")
        waitFor("Léa Martin")
        rule.onAllNodesWithText("Cette carte n'est pas dans ton cabinet.").assertCountEquals(0)
    }
}
