package com.fendaza.anouk.features.cabinet

import android.content.Context
import android.os.VibratorManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fendaza.anouk.AppTest
import com.fendaza.anouk.core.Analytics
import com.fendaza.anouk.core.AppEnvironment
import com.fendaza.anouk.core.CookieStore
import com.fendaza.anouk.core.SellOptions
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /** What Robolectric recorded of the app's vibrations (Haptics uses the default vibrator). */
    private fun vibrator() = shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

    private fun openAccount() {
        click("Cabinet")
        rule.onNodeWithContentDescription("Réglages").performClick()
        waitFor("Compte")
    }

    // Analytics runs from the start (device and session ids for the API's headers), the
    // gear's tap vibrates, the sheet says who you are, and signing out (the sheet closing first)
    // reaches the sign-in screen with the session gone.
    @Test fun accountSheetShowsWhoAndSignsOut() {
        signedUp()
        rule.waitUntil(10_000) { Analytics.headers().keys == setOf("X-Amplitude-Device-Id", "X-Amplitude-Session-Id") }
        assertNull(vibrator().pattern)
        openAccount()
        assertNotNull(vibrator().pattern)
        waitFor("Titulaire")
        click("Se déconnecter")
        waitFor("Se connecter")
        assertFalse(CookieStore(context.getSharedPreferences("cookies", Context.MODE_PRIVATE)).has(AppEnvironment.Production.host))
    }

    // An owner with a team meets the server's blocker; alone, the password and a confirmation
    // delete the account (a wrong one is refused) and the app returns to sign-in.
    @Test fun deleteAccountMeetsTheBlockerThenAsksThePassword() {
        signedUp()
        join(api(), other("marc"), "Marc Petit", "marc@cabinet.fr")
        openAccount()
        click("Supprimer mon compte")
        waitFor("Tu es titulaire d'un cabinet qui compte d'autres membres", substring = true)
        runBlocking {
            val marcId = api().request("GET", "/sell", null, SellOptions.serializer()).members.first { it.name == "Marc Petit" }.id
            api().request("DELETE", "/team/members/$marcId", null, JsonObject.serializer())
        }
        rule.onAllNodesWithContentDescription("Fermer").onLast().performClick()
        click("Supprimer mon compte")
        waitFor("Pour confirmer que c'est bien toi.")
        waitFor("Supprimer mon compte").assertIsNotEnabled()
        val password = rule.onAllNodes(hasSetTextAction() and hasContentDescription("Ton mot de passe")).onLast()
        password.performTextInput("wrong-password")
        click("Supprimer mon compte")
        click("Supprimer mon compte")
        waitFor("Mot de passe incorrect.")
        assertArrayEquals(longArrayOf(0, 25, 60, 25, 60, 25), vibrator().pattern) // Haptics.error
        password.performTextReplacement(PASSWORD)
        click("Supprimer mon compte")
        click("Supprimer mon compte")
        waitFor("Se connecter")
    }

    // With switching unlocked, the sheet's environment section asks, then switches and signs out.
    @Test fun accountSheetSwitchesEnvironment() {
        AppEnvironment.unlockSwitching(context.getSharedPreferences("anouk", Context.MODE_PRIVATE))
        signedUp()
        openAccount()
        click("Test")
        click("Changer et me déconnecter")
        waitFor("TEST")
        waitFor("Se connecter")
        assertEquals(AppEnvironment.Test, AppEnvironment.stored(context.getSharedPreferences("anouk", Context.MODE_PRIVATE)))
        assertTrue(rule.onAllNodesWithText("Compte").fetchSemanticsNodes().isEmpty())
    }
}
