package com.fendaza.anouk.features.sell

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.fendaza.anouk.AppTest
import com.fendaza.anouk.core.CreatedResponse
import com.fendaza.anouk.core.MessageOnly
import com.fendaza.anouk.core.SellOptions
import kotlinx.coroutines.runBlocking
import org.junit.Test

class SellTest : AppTest() {
    // Cards "+" sells the only offer to a new patient, paid later; the new card opens with its due.
    @Test fun sellingFromCardsOpensTheNewCard() {
        signedUp()
        seedOffer("Shiatsu 5 séances", 5, 25000)
        tap("Vendre une carte")
        click("Continuer")
        type("Prénom", "Léa")
        type("Nom", "Martin")
        click("Continuer")
        waitFor("Ana Lopez")
        click("Plus tard")
        click("Vendre la carte")
        waitFor("Reste à encaisser")
        waitFor("250,00\u00a0€")
        waitFor("0/5")
    }

    // From the opened card, the payment sheet is pre-filled with the due; paying it all clears the footer.
    @Test fun payingTheWholeDueSettlesTheCard() {
        signedUp()
        seedSale(seedOffer("Shiatsu 5 séances", 5, 25000), seedPatient("Léa", "Martin"), "later")
        relaunch()
        click("Léa Martin")
        click("Reste à encaisser")
        waitFor("Reste à régler : 250,00\u00a0€")
        click("Espèces")
        click("Enregistrer")
        waitGone("Reste à encaisser")
    }

    // Past the plan's 3 active cards the screen warns, and the sale is refused with the server's words.
    @Test fun aSalePastThePlanLimitIsRefused() {
        signedUp()
        val offer = seedOffer("Shiatsu 5 séances", 5, 25000)
        val patient = seedPatient("Léa", "Martin")
        repeat(3) { seedSale(offer, patient, "card") }
        seedPatient("Paul", "Dubois")
        tap("Vendre une carte")
        waitFor("La limite de ton palier est atteinte : une carte qui se termine libère une place.")
        click("Continuer")
        type("Nom du patient", "dub")
        click("Paul Dubois")
        click("Continuer")
        click("Vendre la carte")
        waitFor("Le palier Découverte permet 3 cartes actives.", substring = true)
    }

    // The typed amount goes through Money's parsing: unreadable is refused before any call, over the due
    // the server refuses, a partial payment leaves the rest due on the card.
    @Test fun aPartialPaymentLeavesTheRestDue() {
        signedUp()
        seedSale(seedOffer("Shiatsu 5 séances", 5, 25000), seedPatient("Léa", "Martin"), "later")
        relaunch()
        click("Léa Martin")
        click("Reste à encaisser")
        amount("douze")
        click("Enregistrer")
        waitFor("Montant invalide.")
        amount("300")
        click("Enregistrer")
        waitFor("Le montant dépasse le reste à encaisser", substring = true)
        amount("100,50")
        click("Enregistrer")
        waitFor("149,50\u00a0€")
    }

    private fun amount(text: String) {
        rule.onAllNodes(hasSetTextAction()).onLast().apply { performTextClearance(); performTextInput(text) }
    }
}

// Shared with PatientsTest: seeding through the app's own client.
internal fun AppTest.seedOffer(name: String, sessions: Int, cents: Int) = runBlocking {
    api().request("POST", "/offers", """{"name":"$name","sessionsCount":$sessions,"priceCents":$cents,"validityDays":365,"vat":"exempt"}""", CreatedResponse.serializer()).id
}

internal fun AppTest.seedPatient(first: String, last: String) = runBlocking {
    api().request("POST", "/patients", """{"firstName":"$first","lastName":"$last","email":"","phone":""}""", CreatedResponse.serializer()).id
}

internal fun AppTest.seedSale(offerId: String, patientId: String, method: String) = runBlocking {
    val memberId = api().request("GET", "/sell", null, SellOptions.serializer()).currentMemberId
    api().request("POST", "/cards", """{"offerId":"$offerId","patientId":"$patientId","newPatient":null,"memberId":"$memberId","method":"$method"}""", MessageOnly.serializer())
}
