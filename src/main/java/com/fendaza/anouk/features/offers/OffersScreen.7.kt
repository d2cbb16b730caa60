package com.fendaza.anouk.features.offers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CreatedResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.core.OfferDetail
import com.fendaza.anouk.core.OfferInput
import com.fendaza.anouk.core.anoukJson
import com.fendaza.anouk.features.cards.CardsModel
import com.fendaza.anouk.ui.Sheet
import com.fendaza.anouk.ui.SheetConfirm
import com.fendaza.anouk.ui.Tint
import com.fendaza.anouk.ui.localSession
import kotlinx.coroutines.launch

@Composable
fun OfferForm(offer: Offer?, onClose: () -> Unit, onSaved: (String) -> Unit) {
    val session = localSession.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(offer?.name ?: "") }
    // A new offer starts at 10 sessions; an existing one shows its stored count.
    var sessions by remember { mutableStateOf((offer?.sessionsCount ?: 10).toString()) }
    var validity by remember { mutableStateOf(offer?.validityDays?.toString() ?: "") }
    var price by remember { mutableStateOf(offer?.let { Money.input(it.priceCents) } ?: "") }
    var vatExempt by remember { mutableStateOf(offer?.vatExempt ?: false) }
    var icon by remember { mutableStateOf(offer?.icon ?: "figure.mind.and.body") }
    var tint by remember { mutableStateOf(offer?.tint ?: "lavender") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val clay = Tint.named(tint)

    fun save() {
        // Ignores taps while a save is in flight, so one confirm sends at most one PATCH or POST.
        if (busy) return
        // The field keeps only digits, so this is null only when it is empty or the digits
        // overflow an Int.
        val sessionCount = sessions.trim().toIntOrNull()
        if (sessionCount == null) {
            error = "Nombre de séances invalide."; return
        }
        val cents = Money.parse(price)
        if (cents == null) {
            error = "Prix invalide."; return
        }
        // A blank validity field sends validityDays as null; sessions and price must parse first
        // or nothing is sent.
        val input = OfferInput(
            name = name, sessionsCount = sessionCount,
            priceCents = cents, validityDays = validity.trim().toIntOrNull(),
            vatStatus = if (vatExempt) "exempt" else "taxable",
            icon = icon, tint = tint
        )
        // Clears the last error before retrying, so only the newest failure is displayed.
        busy = true; error = null
        scope.launch {
            try {
                // An edited offer keeps its id; a new one gets the id returned by the API.
                val savedId = if (offer != null) {
                    session.api.request(
                        "PATCH", "/offers/${offer.id}", anoukJson.encodeToString(OfferInput.serializer(), input),
                        OfferDetail.serializer()
                    )
                    offer.id
                } else {
                    session.api.request(
                        "POST", "/offers", anoukJson.encodeToString(OfferInput.serializer(), input),
                        CreatedResponse.serializer()
                    ).id
                }
                // The sheet closes before onSaved receives the id; on failure it stays open with
                // the error shown.
                Haptics.success(); onClose(); onSaved(savedId)
            } catch (e: Exception) {
                session.handle(e); error = ApiError.message(e); Haptics.error()
            }
            // Reached after both success and a caught failure, so the confirm button is enabled
            // again either way.
            busy = false
        }
    }

    Sheet(
        title = if (offer == null) "Nouvelle offre" else "Modifier l'offre", onClose = onClose,
        confirm = SheetConfirm(
            label = if (offer == null) "Créer l'offre" else "Enregistrer", busy = busy,
            enabled = name.isNotBlank(), onConfirm = { save() }
        )
    ) {
        // An existing offer's name cannot be edited, so its PATCH always resends the name it was
        // loaded with.
        if (offer != null) {
            Field("NOM", name, clay, { }, readOnly = true)
        } else {
            LabeledField("NOM", name, placeholder = "Pack 10 séances", tint = clay, clearable = true) { v ->
                name = v
            }
        }
        IconTintPicker(icon, tint) { i -> icon = i }
        SheetGroup("PRESTATION", footer = "Décomptée de votre portefeuille à la réservation du forfait.") {
            LabeledField("SÉANCES", sessions, placeholder = "10", tint = clay, keyboard = KeyboardType.Number) { v ->
                sessions = v.filter { it.isDigit() }
            }
            LabeledField(
                "VALIDITÉ", validity, label = "Durée de validité", placeholder = "90 jours (optionnel)",
                suffix = "JOURS", tint = clay, keyboard = KeyboardType.Number
            ) { v -> validity = v.filter { it.isDigit() } }
        }
        SheetGroup("TARIF", footer = "Le montant est arrondi au centime.") {
            NumberField("PRIX", price, "85 €", clay) { v -> price = v }
            Toggle("Exonéré de TVA", vatExempt, clay) { on -> vatExempt = on }
        }
        error?.let { FormError(it) }
    }
}

private fun openCard(model: CardsModel, card: Card) {
    model.open(card.id)
}
