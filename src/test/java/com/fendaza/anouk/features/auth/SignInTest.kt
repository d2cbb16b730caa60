package com.fendaza.anouk.features.auth

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.fendaza.anouk.AppTest
import com.fendaza.anouk.core.AppEnvironment
import com.fendaza.anouk.core.MessageOnly
import com.fendaza.anouk.stub.AnoukStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SignInTest : AppTest() {
    // No stored session gives the sign-in screen; a stored one the app, quick setup or the retry screen.
    @Test fun startFollowsTheStoredSession() {
        waitFor("Se connecter")
        signedUp(cabinet = null)
        waitFor("Bienvenue !")
        runBlocking { api().request("POST", "/cabinet", """{"name":"Cabinet des Prés","vatRegime":"franchise"}""", MessageOnly.serializer()) }
        AnoukStub.stop()
        relaunch()
        waitFor("Connexion impossible")
        AnoukStub.start()
        click("Réessayer")
        waitFor("Cartes")
        waitFor("Aucune carte en cours")
    }

    // Empty fields keep the button off; a wrong password shows the server's refusal.
    @Test fun signInRefusesAWrongPassword() {
        runBlocking { api().signUp("Ana Lopez", "ana@cabinet.fr", PASSWORD) }
        waitFor("Se connecter").assertIsNotEnabled()
        type("Email", "ana@cabinet.fr")
        type("Mot de passe", "wrong-password")
        rule.onNodeWithText("Se connecter").assertIsEnabled()
        click("Se connecter")
        waitFor("Email ou mot de passe incorrect.")
    }

    // The 8-character check, the account, then quick setup opens the app.
    @Test fun signUpThenQuickSetupOpensTheApp() {
        click("Pas encore de compte ? Crée-le ici.")
        type("Prénom et nom", "Ana Lopez")
        type("Email", "ana@cabinet.fr")
        type("Mot de passe (8 caractères minimum)", "short")
        click("Créer mon compte")
        waitFor("Mot de passe trop court (8 caractères minimum).")
        type("Mot de passe (8 caractères minimum)", "-and-long")
        click("Créer mon compte")
        click("Créer mon cabinet")
        rule.onNode(hasSetTextAction()).performTextInput("Cabinet des Prés")
        click("Continuer")
        click("Non, franchise en base")
        click("Créer le cabinet")
        waitFor("Aucune carte en cours")
    }

    // The sheet asks for a reset link, then confirms.
    @Test fun forgotPasswordSendsTheRequest() {
        click("Mot de passe oublié ?")
        waitFor("Recevoir le lien").assertIsNotEnabled()
        type("Email", "ana@cabinet.fr")
        click("Recevoir le lien")
        waitFor("Si un compte existe pour cette adresse, tu vas recevoir un lien.")
    }

    // A two-second hold on the logo unlocks the chooser; picking Test switches and shows the badge.
    @Test fun holdingTheLogoUnlocksTheEnvironmentChooser() {
        waitFor("Se connecter")
        // A touch dragged off the logo is cancelled well before two seconds: nothing opens.
        rule.onNodeWithContentDescription("Anouk").performTouchInput { down(center); moveBy(Offset(0f, height * 2f)); up() }
        rule.onAllNodesWithText("Environnement").assertCountEquals(0)
        rule.onNodeWithContentDescription("Anouk").performTouchInput { down(center); advanceEventTime(2100); up() }
        click("Test")
        waitFor("TEST")
        waitFor("Serveur : Test")
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("anouk", Context.MODE_PRIVATE)
        assertEquals(AppEnvironment.Test, AppEnvironment.stored(prefs))
    }
}
