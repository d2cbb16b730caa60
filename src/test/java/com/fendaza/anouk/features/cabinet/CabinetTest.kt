/*
 * Drives the cabinet screens through the running app after seeding the server directly with the
 * API client: offers, card sales and session stamps are posted first, then the test clicks through
 * the hub, the dashboard, the team and the offers and waits for the texts that data should
 * produce. The helpers at the top wrap each request in runBlocking, so seeding has finished before
 * any UI step reads the screen. Owner-only controls are checked from the other side by having a
 * separate client own the cabinet and the app's own client join it as a practitioner. Server
 * refusals are checked to appear inside the sheet that sent the request.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.fendaza.anouk.AppTest
import com.fendaza.anouk.core.ApiClient
import com.fendaza.anouk.core.CreatedResponse
import com.fendaza.anouk.core.Me
import com.fendaza.anouk.core.MessageOnly
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test

class CabinetTest : AppTest() {
    /**
     * Posts a fixed offer of 10 sessions at 10000 cents with no validity and returns the created
     * id; the tests that later wait for "Pack dos" rely on this name.
     */
    private fun offer(api: ApiClient) = runBlocking {
        api.request("POST", "/offers", """{"name":"Pack dos","sessionsCount":10,"priceCents":10000,"validityDays":null,"vat":"exempt","icon":"pool","tint":"sage"}""", CreatedResponse.serializer()).id
    }

    /** Sells a card of [offerId] followed by [memberId], paid in cash by the seller; gives its id. */
    private fun sell(api: ApiClient, offerId: String, memberId: String) = runBlocking {
        // The body carries newPatient, so every sale creates a fresh patient with the same name
        // instead of reusing one, and memberId sets which member the card is followed by.
        val body = """{"offerId":"$offerId","memberId":"$memberId","method":"cash","newPatient":{"firstName":"Léa","lastName":"Martin"}}"""
        // The response is read as raw JSON and the id is taken from its "card" object; each !!
        // makes a missing field fail the test at once instead of passing null on.
        api.request("POST", "/cards", body, JsonObject.serializer())["card"]!!.jsonObject["id"]!!.jsonPrimitive.content
    }

    /**
     * Reads the member id of whichever account the given client is signed in as.
     */
    private fun memberId(api: ApiClient) = runBlocking { api.get<Me>("/me").member.id }

    // Identity, the tiles (Transfers for the owner) and the subscription's usage.
    @Test fun cabinetHubShowsIdentityTilesAndUsage() {
        signedUp()
        click("Cabinet")
        waitFor("Cabinet des Prés")
        waitFor("Ana Lopez")
        listOf("Offres", "Tableau de bord", "Équipe", "Reversements").forEach { waitFor(it) }
        waitFor("Palier Découverte")
        // No card has been sold yet, so usage starts at zero against the plan's limit of three.
        waitFor("0 cartes actives sur 3")
    }

    // The owner's figures by period, the transfers summary and its link.
    @Test fun dashboardShowsFiguresAndTransfersSummary() {
        signedUp()
        // A second client joins the cabinet, so the sale below can be followed by a practitioner
        // other than the seller.
        val paul = other()
        join(api(), paul, "Paul Durand", "paul@cabinet.fr")
        val card = sell(api(), offer(api()), memberId(paul))
        // Both stamps go through the second member's client, so the sessions are recorded under
        // that practitioner; this is what produces the seller-to-practitioner transfer line
        // awaited below.
        runBlocking { repeat(2) { paul.request("POST", "/cards/$card/sessions", "{}", JsonObject.serializer()) } }
        click("Cabinet")
        click("Tableau de bord")
        waitFor("Reversements à faire")
        // The sale is counted once the year period is chosen.
        click("Année")
        waitFor("1 carte")
        waitFor("Ana Lopez → Paul Durand")
        // The link sits lower in the dashboard, so it is scrolled into view before the click.
        waitFor("Gérer les reversements").performScrollTo().performClick()
        waitFor("Reversements")
    }

    // Members and invitations; invite, revoke, edit a member, remove one.
    @Test fun teamInvitesRevokesEditsAndRemoves() {
        signedUp()
        val paul = other()
        join(api(), paul, "Paul Durand", "paul@cabinet.fr")
        // Deleting the joined member's own account leaves them on the team without an account,
        // which is what the "Sans compte" check below expects.
        runBlocking { paul.request("DELETE", "/account", """{"password":"$PASSWORD"}""", JsonObject.serializer()) }
        click("Cabinet")
        click("Équipe")
        waitFor("Ana Lopez (toi)")
        waitFor("Sans compte")
        tap("Inviter un praticien")
        type("Email du praticien", "lea@cabinet.fr")
        click("Envoyer l'invitation")
        waitFor("Un lien d'invitation a été préparé pour lea@cabinet.fr. Partagez-le via son application.")
        waitFor("INVITATIONS EN ATTENTE")
        // Revoking the invitation must remove its row, so the test waits until the invited email
        // is no longer shown.
        tap("Retirer l'invitation")
        waitGone("lea@cabinet.fr")
        click("Paul Durand")
        // performTextReplacement overwrites the whole field rather than appending, so the member's
        // name becomes exactly the new value.
        rule.onAllNodes(hasSetTextAction() and hasContentDescription("Prénom et nom")).onLast().performTextReplacement("Paul Martin")
        click("Enregistrer")
        // Until the server has the new name the sheet stays open, its field already reading it.
        waitGone("Modifier le membre")
        click("Paul Martin")
        // The first click opens the confirmation and the second, on the same label, confirms it.
        click("Retirer du cabinet")
        waitFor("Retirer Paul Martin ?")
        click("Retirer du cabinet")
        waitGone("Paul Martin")
    }

    /**
     * fetchSemanticsNodes checks immediately without waiting, so this only holds after an earlier
     * wait has let the screen settle; the text is passed as the failure message.
     */
    private fun absent(text: String) = assertTrue(text, rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())

    /**
     * Same immediate check as absent, matched on content description so that icon-only buttons can
     * be tested.
     */
    private fun noIcon(description: String) =
        assertTrue(description, rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isEmpty())

    // Who sees what: a practitioner gets no Transfers tile nor owner figures, and can't edit offers or the team.
    @Test fun aPractitionerSeesNoOwnerControls() {
        // This separate client owns the cabinet, while the app's own client joins it below as a
        // practitioner.
        val owner = other()
        runBlocking {
            owner.signUp("Ana Lopez", "ana@cabinet.fr", PASSWORD)
            owner.request("POST", "/cabinet", """{"name":"Cabinet des Prés","vatRegime":"franchise"}""", MessageOnly.serializer())
        }
        offer(owner)
        join(owner, api(), "Paul Durand", "paul@cabinet.fr")
        // Restarts the app so it opens with the account that was set up over the API.
        relaunch()
        click("Cabinet")
        waitFor("Tes cartes, ton reste à encaisser")
        waitFor("Les praticiens du cabinet")
        absent("Reversements")
        click("Tableau de bord")
        waitFor("Encaissé")
        absent("Chiffre d'affaires par praticien")
        absent("Reversements à faire")
        tap("Retour")
        click("Offres")
        click("Pack dos")
        waitFor("EN VENTE")
        // A practitioner's offer page shows no actions menu.
        noIcon("Actions")
        tap("Retour")
        waitFor("Pack dos")
        noIcon("Nouvelle offre")
        tap("Retour")
        click("Équipe")
        waitFor("Paul Durand (toi)")
        noIcon("Inviter un praticien")
        // Opening the owner's row must not open the edit sheet.
        click("Ana Lopez")
        absent("Modifier le membre")
    }

    // The plan's limit: usage refreshed on opening, and the note once the limit is reached.
    @Test fun theHubShowsUsageAgainstThePlanLimit() {
        signedUp()
        val offerId = offer(api())
        val me = memberId(api())
        // Two cards sold to the current member leave one place under the limit.
        repeat(2) { sell(api(), offerId, me) }
        click("Cabinet")
        waitFor("2 cartes actives sur 3")
        absent("La limite est atteinte : une carte qui se termine libère une place.")
        // The third sale goes straight to the server while the hub is already open.
        sell(api(), offerId, me)
        // Leaving for the cards tab and coming back reopens the hub, which refreshes the usage to
        // three out of three and brings up the limit note.
        click("Cartes")
        click("Cabinet")
        waitFor("3 cartes actives sur 3")
        waitFor("La limite est atteinte : une carte qui se termine libère une place.")
    }

    // The server's refusals show in the sheet that asked, which stays open.
    @Test fun teamRefusalsStayInTheirSheet() {
        signedUp()
        click("Cabinet")
        click("Équipe")
        tap("Inviter un praticien")
        // Inviting an address that already belongs to the cabinet is refused, and the message must
        // appear in the invite sheet.
        type("Email du praticien", "ana@cabinet.fr")
        click("Envoyer l'invitation")
        waitFor("Cette personne fait déjà partie du cabinet.")
        tap("Fermer")
        click("Ana Lopez (toi)")
        // Demoting the only owner to practitioner is refused by the server with the message
        // awaited below.
        click("Praticien")
        click("Enregistrer")
        waitFor("Le cabinet doit garder un titulaire.")
        // The remove action must not be offered in the current member's sheet.
        absent("Retirer du cabinet")
    }
}
