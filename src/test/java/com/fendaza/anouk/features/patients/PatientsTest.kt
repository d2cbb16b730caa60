/*
 * Tests the patients screens through the app, using seeding helpers shared with the sell tests,
 * and tests the list's rules on plain Patient values. The UI tests cover grouping by initial,
 * folded search, filter chips and their counts, pull to refresh, a save that fails while the stub
 * server is stopped, and the patient page's totals and its sell shortcut. PatientRulesTest calls
 * PatientFilter, PatientGroup.byInitial and PatientsModel directly, with no Android involved.
 */
package com.fendaza.anouk.features.patients

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.fendaza.anouk.AppTest
import com.fendaza.anouk.core.Patient
import com.fendaza.anouk.features.sell.seedOffer
import com.fendaza.anouk.features.sell.seedPatient
import com.fendaza.anouk.features.sell.seedSale
import com.fendaza.anouk.stub.AnoukStub
import org.junit.Assert.assertEquals
import org.junit.Test

class PatientsTest : AppTest() {
    // Groups by initial, a folded search, the filter chips with their counts, pull to refresh.
    @Test fun patientsListSearchesFiltersAndRefreshes() {
        signedUp()
        val martin = seedPatient("Léa", "Martin")
        seedPatient("Élise", "Éluard")
        seedSale(seedOffer("Shiatsu 5 séances", 5, 25000), martin, "card")
        click("Patients")
        // Rows are found by their content description, which holds the name and the number of
        // active cards.
        waitDesc("Léa Martin, 1 carte en cours")
        // "Éluard" is grouped under the folded initial E.
        waitFor("E")
        tap("Rechercher et filtrer")
        rule.onNode(hasText("Carte en cours") and hasText("1")).assertExists()
        rule.onNode(hasText("Tous") and hasText("2")).assertExists()
        type("Nom du patient", "eluard")
        // The M header disappearing shows that the search has filtered out the only M patient.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("M").fetchSemanticsNodes().isEmpty() }
        waitDesc("Élise Éluard, sans carte en cours")
        // The matching patient has no active card, so combining the search with this filter leaves
        // nothing.
        click("Carte en cours")
        waitFor("Aucun résultat")
        tap("Masquer la recherche")
        seedPatient("Paul", "Dubois")
        // Swipes 600 pixels down from the top of the M header to trigger a refresh, which brings
        // in the patient seeded after the list loaded.
        rule.onAllNodesWithText("M").onLast().performTouchInput { swipeDown(startY = top, endY = top + 600f) }
        waitDesc("Paul Dubois, sans carte en cours")
    }

    // A new patient opens their page; a failed save shows why and keeps the form; editing adds an email.
    @Test fun createThenEditAPatient() {
        signedUp()
        click("Patients")
        waitFor("Aucun patient")
        tap("Nouveau patient")
        type("Prénom", "Léa")
        type("Nom", "Martin")
        click("Enregistrer")
        waitFor("Aucun contact renseigné")
        waitFor("LM")
        tap("Modifier le patient")
        type("Email (facultatif)", "lea@exemple.fr")
        // With the stub server stopped, the save fails with a connection message and the form
        // stays open with what was typed.
        AnoukStub.stop()
        click("Enregistrer")
        waitFor("Connexion impossible. Réessaie.")
        AnoukStub.start()
        click("Enregistrer")
        // The form's field holds the email too: the page shows it once the form has closed.
        waitGone("Modifier")
        waitFor("lea@exemple.fr")
    }

    // The page's figures come from the patient's cards; selling from it preselects the patient.
    @Test fun patientPageShowsFiguresAndSellsForThePatient() {
        signedUp()
        val martin = seedPatient("Léa", "Martin")
        val offer = seedOffer("Shiatsu 5 séances", 5, 25000)
        seedSale(offer, martin, "later")
        seedSale(offer, martin, "card")
        click("Patients")
        // The row is found by its description, which counts both seeded cards.
        tap("Léa Martin, 2 cartes en cours")
        waitFor("dont 2 en cours")
        // Two sales at 25000 cents make 500,00 €; the sale paid "later" leaves 250,00 € to
        // collect.
        waitFor("500,00\u00a0€")
        waitFor("250,00\u00a0€ à encaisser")
        click("Vendre une carte")
        // The sell flow opens with this patient already selected, so it goes straight on and sells
        // a third card.
        click("Continuer")
        waitFor("Léa Martin")
        click("Vendre la carte")
        waitFor("dont 3 en cours")
    }

    /**
     * Waits up to 10 seconds for a node with the description and returns the last one found.
     */
    private fun waitDesc(description: String) = rule.onAllNodesWithContentDescription(description).let { nodes ->
        rule.waitUntil(10_000) { nodes.fetchSemanticsNodes().isNotEmpty() }
        nodes.onLast()
    }
}

/** The list's rules, without Android. */
class PatientRulesTest {
    /**
     * The id is built from both names, and activeCards defaults to null.
     */
    private fun patient(first: String, last: String, cards: Int? = null) =
        Patient("$first-$last", "$first $last", first, last, activeCards = cards)

    private val lea = patient("Léa", "Martin", 2)
    private val elise = patient("Élise", "Éluard", 0)
    private val eloi = patient("Éloi", "eloy")
    private val zoe = patient("Zoé", "Zola", 1)
    private val noName = patient("Anne", "")

    @Test fun filtersSplitOnActiveCards() {
        val all = listOf(lea, elise, eloi, zoe)
        assertEquals(all, PatientFilter.All.apply(all))
        assertEquals(listOf(lea, zoe), PatientFilter.WithCard.apply(all))
        // A patient with 0 active cards and one with a null count both fall under WithoutCard.
        assertEquals(listOf(elise, eloi), PatientFilter.WithoutCard.apply(all))
    }

    @Test fun groupsFoldTheLastNamesInitial() {
        val groups = PatientGroup.byInitial(listOf(zoe, elise, lea, eloi, noName))
        // An empty last name goes under "#", which comes first, and both "Éluard" and the
        // lower-case "eloy" are grouped under E.
        assertEquals(listOf("#", "E", "M", "Z"), groups.map { it.id })
        assertEquals(listOf(elise, eloi), groups[1].patients)
    }

    @Test fun searchFoldsAndTrimsWithinTheFilter() {
        val model = PatientsModel().apply { patients.addAll(listOf(lea, elise, eloi, zoe)) }
        // The query is trimmed and folded, so "ÉLU" matches only "Éluard".
        model.query = "  ÉLU "
        assertEquals(listOf(elise), model.groups.flatMap { it.patients })
        model.query = "lea"
        assertEquals(listOf(lea), model.groups.flatMap { it.patients })
        model.query = "o"
        model.filter = PatientFilter.WithCard
        // "o" matches several names, but WithCard keeps only the patient with a positive count.
        assertEquals(listOf(zoe), model.groups.flatMap { it.patients })
    }
}
