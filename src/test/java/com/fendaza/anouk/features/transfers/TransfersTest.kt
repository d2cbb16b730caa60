package com.fendaza.anouk.features.transfers

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.fendaza.anouk.AppTest
import com.fendaza.anouk.core.CardResponse
import com.fendaza.anouk.core.CreatedResponse
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.SellOptions
import kotlinx.coroutines.runBlocking
import org.junit.Test

class TransfersTest : AppTest() {
    /** Ana (owner) sells a 4-session card of 240 € in cash for Marc, who does 2 sessions: Ana owes Marc. */
    private fun anaOwesMarc() {
        signedUp()
        val marc = join(api(), other("marc"), "Marc Petit", "marc@cabinet.fr")
        runBlocking {
            val offer = api().request("POST", "/offers", """{"name":"Massage","sessionsCount":4,"priceCents":24000,"vat":"exempt"}""", CreatedResponse.serializer())
            val marcId = api().request("GET", "/sell", null, SellOptions.serializer()).members.first { it.name == "Marc Petit" }.id
            val card = api().request(
                "POST", "/cards",
                """{"offerId":"${offer.id}","memberId":"$marcId","method":"cash","newPatient":{"firstName":"Léa","lastName":"Martin"}}""",
                CardResponse.serializer(),
            ).card
            repeat(2) { marc.request("POST", "/cards/${card.id}/sessions", null, CardResponse.serializer()) }
        }
    }

    private fun typeAmount(text: String) =
        rule.onAllNodes(hasSetTextAction() and hasContentDescription("Montant")).onLast().performTextReplacement(text)

    // The balance from the Cabinet tab, its statement, a transfer recorded then swiped away.
    @Test fun transfersBalanceFollowsRecordAndDelete() {
        anaOwesMarc()
        click("Cabinet")
        click("Reversements")
        waitFor("2 séances")
        click("Ana Lopez doit ${Money.format(12000)} à Marc Petit")
        waitFor("Léa Martin · Massage")
        waitFor("faite par Marc Petit, encaissée par Ana Lopez", substring = true)
        click("Enregistrer un reversement")
        waitFor("Ana Lopez reverse à Marc Petit.")
        typeAmount("50")
        click("Enregistrer")
        waitFor("Ana Lopez doit ${Money.format(7000)} à Marc Petit")
        waitFor("Ana Lopez → Marc Petit").performTouchInput { swipeLeft() }
        waitFor("Supprimer ce reversement ?")
        click("Supprimer")
        waitFor("Ana Lopez doit ${Money.format(12000)} à Marc Petit")
        waitGone("Ana Lopez → Marc Petit")
    }

    // Who owes whom (owesLine): a transfer past the balance turns it round, so the statement reads
    // the other way and the sheet makes the other one pay; settling that leaves nothing owed; the
    // list (from the dashboard's link) follows, and deleting there turns the balance round again.
    @Test fun negativeBalanceReadsTheOtherWay() {
        anaOwesMarc()
        click("Cabinet")
        click("Tableau de bord")
        waitFor("Gérer les reversements").performScrollTo().performClick()
        click("Ana Lopez doit ${Money.format(12000)} à Marc Petit")
        click("Enregistrer un reversement")
        typeAmount("200")
        click("Enregistrer")
        waitFor("Marc Petit doit ${Money.format(8000)} à Ana Lopez")
        click("Enregistrer un reversement")
        waitFor("Marc Petit reverse à Ana Lopez.")
        click("Enregistrer")
        waitFor("Tout est reversé.")
        waitFor("Marc Petit → Ana Lopez")
        rule.onNodeWithContentDescription("Retour").performClick()
        waitGone("Relevé")
        waitFor("Tout est reversé.")
        waitFor("Marc Petit → Ana Lopez").performTouchInput { swipeLeft() }
        click("Supprimer")
        waitFor("Marc Petit doit ${Money.format(8000)} à Ana Lopez")
    }
}
