/*
 * Tests the cards list and a single card in two ways: through the running app, and on CardsModel
 * alone. A shared extension sells a card through the app's client by creating an offer, then a
 * patient, then the card; the scan tests reuse it. The UI tests seed sales, relaunch, and then
 * filter, sort, refresh, search, stamp and undo. CardsRulesTest fills a CardsModel with in-memory
 * cards and checks its filter matches and counts, its offer grouping, its sort orders and its
 * accent-folding search.
 */
package com.fendaza.anouk.features.cards

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.fendaza.anouk.AppTest
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CardResponse
import com.fendaza.anouk.core.CardStatus
import com.fendaza.anouk.core.CreatedResponse
import com.fendaza.anouk.core.SellOptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Shared with ScanTest: an offer, a patient ("First Last") and a sale, through the app's client. */
internal fun AppTest.sell(offer: String, sessions: Int, patient: String, method: String = "card"): Card = runBlocking {
    // Uses the app's own client, so the card belongs to the cabinet of the signed-up account.
    val api = api()
    // 12000 cents is the price that later reads "120,00" in the card's journal.
    val offerId = api.request("POST", "/offers", """{"name":"$offer","sessionsCount":$sessions,"priceCents":12000,""" +
        """"validityDays":null,"vat":"exempt","icon":"","tint":""}""", CreatedResponse.serializer()).id
    // Destructuring needs at least two words: a one-word name throws, and any words after the
    // second are dropped.
    val (first, last) = patient.split(" ")
    val patientId = api.request("POST", "/patients", """{"firstName":"$first","lastName":"$last","email":"","phone":""}""",
        CreatedResponse.serializer()).id
    // The seller is the member the sell endpoint reports as current.
    val memberId = api.request("GET", "/sell", null, SellOptions.serializer()).currentMemberId
    // Passes the created patientId with newPatient null, so the card goes to that patient; the
    // card is taken out of the response.
    api.request("POST", "/cards", """{"offerId":"$offerId","patientId":"$patientId","newPatient":null,""" +
        """"memberId":"$memberId","method":"$method"}""", CardResponse.serializer()).card
}

class CardsTest : AppTest() {
    /** Clicks the node described [description] once it is enabled (a stamp in flight disables the cells). */
    private fun clickDescription(description: String) {
        // Requiring isEnabled makes the wait last through a stamp in flight; waitUntil throws once
        // the 10 seconds run out.
        val node = hasContentDescription(description) and isEnabled()
        rule.waitUntil(10_000) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(node).performClick()
        // Waiting for idle lets the click's result settle before the next assertion.
        rule.waitForIdle()
    }

    /** The filter chip [label], scrolled into view in its row. */
    private fun chip(label: String) {
        // The chip row is the scrollable node whose direct children include a Tab-role node;
        // scrolling it brings the chip into view before it is asserted or clicked.
        rule.onNode(hasScrollToNodeAction() and hasAnyChild(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))).performScrollToNode(hasText(label))
    }

    /**
     * The row's top edge in root coordinates, used to sort names by their position on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    // Chips count what the list holds, filter it, sort it, refresh it and search it.
    @Test fun cardsListFiltersSortsRefreshesAndSearches() {
        signedUp()
        sell("Shiatsu", 3, "Léa Martin")
        sell("Ateliers", 1, "Paul Durand", method = "later")
        // This card has a single session, so one stamp through the API finishes it; finished cards
        // are left out of the default list, as the count check below shows.
        val done = sell("Réflexo", 1, "Zoé Bernard")
        runBlocking { api().request("POST", "/cards/${done.id}/sessions", null, CardResponse.serializer()) }
        // Relaunching makes the list load the cards that were seeded over the API.
        relaunch()
        waitFor("Léa Martin")
        waitFor("Paul Durand")
        rule.onAllNodesWithText("Zoé Bernard").assertCountEquals(0)
        clickDescription("Rechercher, filtrer et trier")
        // The card sold with method "later" is the one counted under "À encaisser", and the
        // stamped card is the one under "Terminées"; "Toutes" counts all three.
        mapOf("En cours" to "2", "À renouveler" to "1", "À encaisser" to "1", "Terminées" to "1", "Toutes" to "3").forEach { (label, count) ->
            chip(label)
            // A chip holds its label and its count as separate texts, so both matchers must hit
            // the same node.
            rule.onNode(hasText(label) and hasText(count)).assertExists()
        }
        rule.onNode(hasText("Terminées") and hasText("1")).performClick()
        waitFor("Zoé Bernard")
        rule.onAllNodesWithText("Léa Martin").assertCountEquals(0)

        chip("Toutes")
        rule.onNode(hasText("Toutes") and hasText("3")).performClick()
        waitFor("Léa Martin")
        // By offer: Ateliers, Réflexo, Shiatsu; by patient's last name: Bernard, Durand, Martin.
        assertEquals(listOf("Paul Durand", "Zoé Bernard", "Léa Martin"), listOf("Léa Martin", "Paul Durand", "Zoé Bernard").sortedBy { top(it) })
        // The sort button's description names the current sort.
        clickDescription("Trier : Par offre")
        click("Par patient")
        assertEquals(listOf("Zoé Bernard", "Paul Durand", "Léa Martin"), listOf("Léa Martin", "Paul Durand", "Zoé Bernard").sortedBy { top(it) })

        sell("Shiatsu", 3, "Élise Petit")
        // Swiping down on the list's scrollable container triggers a refresh, which brings in the
        // fourth card sold after the list had loaded.
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Léa Martin"))).performTouchInput { swipeDown() }
        waitFor("Élise Petit")
        chip("Toutes")
        rule.onNode(hasText("Toutes") and hasText("4")).assertExists()

        // An upper-case, unaccented query still finds the accented name, so search ignores case
        // and accents.
        type("Patient ou offre", "ELISE")
        waitFor("Élise Petit")
        rule.onAllNodesWithText("Léa Martin").assertCountEquals(0)
    }

    // Stamp two sessions, undo the last one after its confirmation, then the journal face.
    @Test fun openedCardStampsUndoesAndShowsItsJournal() {
        signedUp()
        sell("Shiatsu", 3, "Léa Martin")
        relaunch()
        click("Léa Martin")
        waitFor("0/3")
        waitFor("Touche une case pour tamponner une séance.")
        // Tapping the first cell stamps a session, moving the counter from 0/3 to 1/3.
        clickDescription("Séance 1")
        waitFor("1/3")
        waitFor("Dernier tampon : ", substring = true)
        clickDescription("Séance 2")
        waitFor("2/3")
        // Tapping the last stamped cell asks to undo that stamp instead of stamping again.
        clickDescription("Séance 2")
        waitFor("Annuler la dernière séance ?")
        click("Retirer le tampon")
        waitFor("1/3")
        rule.onAllNodesWithText("Annuler la dernière séance ?").assertCountEquals(0)
        click("Voir l'historique de la carte")
        waitFor("HISTORIQUE")
        waitFor("Séance 1")
        // The 12000 cents from the sale reads as "120,00".
        waitFor("120,00", substring = true)
        waitFor("Sans échéance")
        // Hidden rows stay in the semantics tree: the row's image shows whether its dark title is drawn.
        rule.mainClock.advanceTimeBy(2_000)
        val row = rule.onNodeWithText("Séance 1").captureToImage().toPixelMap()
        // A pixel with luminance below 0.2 shows that the dark title has actually been drawn,
        // which the semantics tree alone cannot prove.
        assertTrue((0 until row.width).any { x -> (0 until row.height).any { y -> row[x, y].luminance() < 0.2f } })
        click("Revenir aux tampons")
        waitFor("Voir l'historique de la carte")
    }
}

/** The list's rules, on CardsModel with plain cards. */
class CardsRulesTest {
    /**
     * Each card has 5 sessions, with used set to 5 minus remaining, and a patientId of "p"
     * followed by its id.
     */
    private fun card(id: String, patient: String, offer: String = "Shiatsu", remaining: Int = 2, status: CardStatus = CardStatus.Active,
                     due: Int = 0, renew: Boolean = false, lastName: String? = null) =
        Card(id = id, offerName = offer, patientId = "p$id", patientName = patient, sessionsTotal = 5, used = 5 - remaining,
            remaining = remaining, status = status, cancelled = false, priceCents = 10000, dueCents = due, needsRenewal = renew,
            hint = "", patientLastName = lastName)

    /**
     * The filter is set to All explicitly, so groups show every card whatever filter the model
     * starts with.
     */
    private fun model(vararg cards: Card) = CardsModel().apply { this.cards.addAll(cards); filter = CardFilter.All }

    /**
     * Reduces groups to pairs of group name and card ids so they can be compared directly.
     */
    private fun CardsModel.shown() = groups.map { group -> group.name to group.cards.map { it.id } }

    @Test fun filtersSplitTheCards() {
        val m = model(
            card("a", "A A"), card("r", "R R", remaining = 1, renew = true), card("d", "D D", due = 500),
            card("f", "F F", remaining = 0, status = CardStatus.Done), card("e", "E E", status = CardStatus.Expired, due = 100),
            card("c", "C C", status = CardStatus.Closed),
        )
        // The ids join in insertion order. The expired card with 100 cents due counts under both
        // Due and Finished; the closed card counts only under Finished and All.
        val expected = mapOf(
            CardFilter.Active to "ard", CardFilter.ToRenew to "r", CardFilter.Due to "de",
            CardFilter.Finished to "fec", CardFilter.All to "ardfec",
        )
        expected.forEach { (filter, ids) ->
            assertEquals(filter.name, ids, m.cards.filter { filter.matches(it) }.joinToString("") { it.id })
            // count must agree with the number of cards that matches accepts.
            assertEquals(filter.name, ids.length, m.count(filter))
        }
    }

    @Test fun sortsGroupByOfferInFrenchOrderAndOrderPatientsByLastName() {
        val m = model(
            card("1", "Zoé Bernard", offer = "Zen", remaining = 3), card("2", "Anne Éluard", offer = "Éveil", remaining = 1),
            card("3", "Marc Durand", offer = "écoute", remaining = 3), card("4", "Jean de La Tour", offer = "Zen", remaining = 1, lastName = "Abel"),
            card("5", "Léa Martin", offer = "Ateliers", remaining = 2),
        )
        // Offer groups follow French order: "écoute" and "Éveil" sort next to each other between
        // "Ateliers" and "Zen", regardless of accent or case.
        assertEquals(listOf("Ateliers" to listOf("5"), "écoute" to listOf("3"), "Éveil" to listOf("2"), "Zen" to listOf("4", "1")), m.shown())
        m.sort = CardSort.Patient
        // The patient sort puts everything in one unnamed group ordered by last name. The explicit
        // last name "Abel" puts card 4 first, ahead of the last word of its name, and "Éluard"
        // sorts among the E names.
        assertEquals(listOf("" to listOf("4", "1", "3", "2", "5")), m.shown())
        m.sort = CardSort.Recent
        // replace adds card 6, which is not yet in the list, and the recent sort shows it first,
        // followed by the others in the order they were added.
        m.replace(card("6", "Paul Petit"))
        assertEquals(listOf("" to listOf("6", "1", "2", "3", "4", "5")), m.shown())
        m.sort = CardSort.Ending
        // The ending sort orders by sessions remaining: cards 2 and 4 have 1, cards 6 and 5 have
        // 2, cards 1 and 3 have 3. Ties keep the recent order.
        assertEquals(listOf("" to listOf("2", "4", "6", "5", "1", "3")), m.shown())
    }

    @Test fun searchFoldsAccentsAndCase() {
        val m = model(card("1", "Éloïse Dupré", offer = "Shiatsu"), card("2", "Eric Noël", offer = "Réflexologie"))
        // Surrounding spaces are trimmed, and "ELOISE" matches "Éloïse" once case and accents are
        // folded.
        m.query = "  ELOISE "
        assertEquals(listOf("1"), m.visible.map { it.id })
        // The query also matches the offer name, and "reflexo" is a prefix of the folded
        // "Réflexologie".
        m.query = "reflexo"
        assertEquals(listOf("2"), m.visible.map { it.id })
        m.query = "noel"
        m.filter = CardFilter.Finished
        // The query matches an active card, but the Finished filter excludes it, so no group is
        // produced at all, not even an empty one.
        assertEquals(emptyList<CardGroup>(), m.groups)
        // A blank query filters nothing, and both active cards show.
        m.query = " "
        m.filter = CardFilter.Active
        assertEquals(listOf("1", "2"), m.visible.map { it.id })
    }
}
