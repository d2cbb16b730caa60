package com.fendaza.anouk.features.offers

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.fendaza.anouk.AppTest
import com.fendaza.anouk.core.Me
import com.fendaza.anouk.core.MessageOnly
import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.core.OffersResponse
import com.fendaza.anouk.ui.OfferIcons
import com.fendaza.anouk.ui.Tint
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class OffersTest : AppTest() {
    // From the Cabinet tab, create an offer, open it, edit it, archive it, find it under
    // "Archivées", put it back on sale, delete it.
    @Test fun offersAreCreatedEditedArchivedAndDeleted() {
        signedUp()
        click("Cabinet")
        click("Offres")
        waitFor("Commence par une offre")
        click("Nouvelle offre")
        type("Nom", "Pack dos")
        type("Prix HT (€)", "140")
        waitFor("Soin thérapeutique").performScrollTo().performClick()
        click("Créer l'offre")
        waitFor("10 séances · sans échéance")
        click("Pack dos")
        waitFor("EN VENTE")
        tap("Actions")
        click("Modifier")
        type("Validité (jours)", "30")
        click("Enregistrer")
        waitFor("10 séances · 30 jours")
        tap("Actions")
        click("Archiver")
        waitFor("ARCHIVÉE")
        tap("Retour")
        click("Archivées")
        click("Pack dos")
        tap("Actions")
        click("Réactiver")
        waitFor("EN VENTE")
        tap("Actions")
        click("Supprimer")
        click("Supprimer")
        waitFor("Commence par une offre")
    }

    // The form refuses an unreadable price; its VAT choice: in a cabinet liable to VAT, "Hors
    // nomenclature" is taxed (TTC and HT rows), "Soin thérapeutique" is not (one "Prix" row); a sold
    // card opens the card overlay.
    @Test fun theActsNatureDecidesTheVat() {
        runBlocking {
            api().signUp("Ana Lopez", "ana@cabinet.fr", PASSWORD)
            api().request("POST", "/cabinet", """{"name":"Cabinet des Prés","vatRegime":"assujetti"}""", MessageOnly.serializer())
        }
        relaunch()
        click("Cabinet")
        click("Offres")
        click("Nouvelle offre")
        type("Nom", "Pack dos")
        type("Prix HT (€)", "0")
        click("Créer l'offre")
        waitFor("Prix invalide.")
        rule.onAllNodes(hasSetTextAction() and hasContentDescription("Prix HT (€)")).onLast().performTextReplacement("140")
        click("Créer l'offre")
        waitFor("168,00\u00a0€")
        runBlocking {
            val api = api()
            val offer = api.request("GET", "/offers", null, OffersResponse.serializer()).offers.single().id
            val me = api.get<Me>("/me").member.id
            val body = """{"offerId":"$offer","memberId":"$me","method":"later","newPatient":{"firstName":"Léa","lastName":"Martin"}}"""
            api.request("POST", "/cards", body, JsonObject.serializer())
        }
        click("Pack dos")
        waitFor("Prix TTC")
        waitFor("Prix HT")
        waitFor("140,00\u00a0€")
        waitFor("Hors nomenclature")
        tap("Actions")
        click("Modifier")
        waitFor("Prix payé par le patient aujourd'hui : 168,00\u00a0€ TTC.", substring = true)
        waitFor("Soin thérapeutique").performScrollTo().performClick()
        click("Enregistrer")
        waitGone("Prix TTC")
        waitFor("Prix")
        waitFor("Soin thérapeutique")
        click("Léa Martin")
        waitFor("Voir l'historique de la carte")
    }
}

/** The plain rules under the offers' screens. */
class OfferRulesTest {
    private fun offer(sessions: Int, validity: Int?) = Offer(
        id = "o1", name = "Pack", sessionsCount = sessions, priceCents = 1000, totalCents = 1000, vatExempt = true,
        vatLabel = "Soin thérapeutique", validityDays = validity, icon = "pool", tint = "sage", active = true, cardsSold = 0,
    )

    @Test fun summaryReadsSessionsAndValidity() {
        assertEquals("10 séances · 30 jours", offer(10, 30).summary)
        assertEquals("1 séance · sans échéance", offer(1, null).summary)
    }

    @Test fun unknownIconsAndTintsFallBack() {
        assertSame(OfferIcons.fallback, OfferIcons.vector("inconnu"))
        assertSame(OfferIcons.fallback, OfferIcons.vector(null))
        // Every pictogram of the picker has its own vector; only the stack is the fallback's.
        val fallbacks = OfferIcons.groups.flatMap { it.second }.filter { OfferIcons.vector(it) === OfferIcons.fallback }
        assertEquals(listOf("rectangle.stack.fill"), fallbacks)
        assertEquals(Tint.named("sage"), Tint.of("sage", "a"))
        // An unknown or missing tint takes the key's stable one: "a" hashes to 97, index 1, peach.
        assertEquals(Tint.named("peach"), Tint.of("turquoise", "a"))
        assertEquals(Tint.named("peach"), Tint.of(null, "a"))
    }
}
