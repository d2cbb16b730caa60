/*
 * Runs a stepped sale in a sheet. The step state chooses which form is drawn, and one
 * PrimaryButton either advances the step or, on the payment step, calls sell. Offer, patient,
 * member and method are kept as ids or defaults and resolved against the loaded SellOptions on
 * every recomposition, so the ready flag and the summary rows follow the data. loadSellScreen
 * takes the same MutableState holders, fetches the options and presets the offer, the patient and
 * the new-patient mode. sell posts a SellInput to /cards, and a failure leaves the sheet open with
 * an error banner.
 */
package com.fendaza.anouk.features.sell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CardResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.PatientInput
import com.fendaza.anouk.core.SellInput
import com.fendaza.anouk.core.SellOptions
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.anoukJson
import com.fendaza.anouk.features.cards.fold
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.FormButtonRow
import com.fendaza.anouk.ui.FormChoiceRow
import com.fendaza.anouk.ui.FormDivider
import com.fendaza.anouk.ui.FormField
import com.fendaza.anouk.ui.FormSection
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.NoticeBanner
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.SearchBar
import com.fendaza.anouk.ui.Sheet
import com.fendaza.anouk.ui.TintIcon
import com.fendaza.anouk.ui.palette
import com.fendaza.anouk.ui.symbol
import kotlinx.coroutines.launch

/**
 * Sell a card in three steps: the offer, the patient (picked, or typed in as a new one), then who
 * sold it and how it is paid. [patientId] comes already picked. The new card goes to [onCreated].
 */
@Composable
fun SellScreen(patientId: String? = null, onClose: () -> Unit, onCreated: (Card) -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Filled by the load. These are MutableState holders rather than delegated vars because the
    // load functions take them and write into them. Until then the lists are empty, so no offer or
    // patient resolves.
    val options = remember { mutableStateOf(SellOptions(false, emptyList(), emptyList(), emptyList(), "", emptyList())) }
    val offerId = remember { mutableStateOf<String?>(null) }
    val chosenPatientId = remember { mutableStateOf<String?>(null) }
    val creatingPatient = remember { mutableStateOf(false) }
    val loadState = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    // Chooses which form shows and what the button does. It moves forward only through the button
    // and back only through the summary rows.
    var step by remember { mutableStateOf(Step.Offer) }
    var query by remember { mutableStateOf("") }
    // The new patient's fields are kept when switching back to an existing patient, so returning
    // to the form shows what was typed.
    var newPatient by remember { mutableStateOf(PatientInput("", "", "", "")) }
    var memberId by remember { mutableStateOf<String?>(null) }
    var method by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val searchFocus = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        // Runs once, keyed on Unit; the same call is Loadable's retry below.
        sellScreenInitialLoad(session, patientId, options, offerId, chosenPatientId, creatingPatient, loadState)
    }
    // The patient step opens on the search field, unless a new patient is being typed in.
    LaunchedEffect(step, creatingPatient.value) {
        if (step == Step.Patient && !creatingPatient.value) requestSearchFocusAfterDelay(searchFocus)
    }

    val opts = options.value
    // Choices are kept as ids and resolved on each recomposition; an id not in the loaded lists
    // gives null, which keeps ready false.
    val offer = opts.offers.firstOrNull { it.id == offerId.value }
    val patientName = opts.patients.firstOrNull { it.id == chosenPatientId.value }?.name
    // The practitioner defaults to the signed-in member, the method to the first one offered.
    val member = memberId ?: opts.currentMemberId
    val payment = method ?: opts.methods.firstOrNull()?.id
    // Gates the button per step. For example, on the patient step with a new patient, a first name
    // with a blank last name gives false; email and phone are never checked.
    val ready = when (step) {
        Step.Offer -> offer != null
        Step.Patient -> if (creatingPatient.value) newPatient.firstName.isNotBlank() && newPatient.lastName.isNotBlank()
            else patientName != null
        Step.Payment -> payment != null
    }

    // Posts the sale from the current choices; only the payment step's button calls it.
    fun sell() {
        // One tap sells one card, even if the button fires again before it shows loading.
        if (busy || offer == null || payment == null) return
        busy = true
        errorMessage = null
        scope.launch {
            try {
                // Exactly one of patientId and newPatient carries the patient. Creating sends an
                // empty patientId plus the typed fields; picking sends the chosen id and no
                // newPatient.
                val input = SellInput(
                    offerId = offer.id,
                    patientId = if (creatingPatient.value) "" else chosenPatientId.value.orEmpty(),
                    newPatient = if (creatingPatient.value) newPatient else null,
                    memberId = member,
                    method = payment,
                )
                // The reply is decoded as CardResponse, and only its card is kept for onCreated.
                val card = session.api.request(
                    "POST", "/cards",
                    anoukJson.encodeToString(SellInput.serializer(), input),
                    CardResponse.serializer(),
                ).card
                Haptics.success()
                // As with a payment, the sheet closes before the new card is handed on.
                onClose()
                onCreated(card)
            } catch (error: Exception) {
                // A sale past the plan's limit is refused here, with the server's words.
                session.handle(error)
                // Shown in the banner above the button; the sheet stays open with every choice
                // intact so the sale can be tried again.
                errorMessage = ApiError.message(error)
                Haptics.error()
            }
            // Reached after both a success and a caught failure, so the button leaves its loading
            // state either way.
            busy = false
        }
    }

    Sheet("Vendre une carte", onClose) {
        Loadable(loadState.value, {
            sellScreenInitialLoad(session, patientId, options, offerId, chosenPatientId, creatingPatient, loadState)
        }) {
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                // Only a notice: ready does not look at canSell, so the button stays enabled and
                // the sale is still sent.
                if (!opts.canSell) {
                    NoticeBanner("La limite de ton palier est atteinte : une carte qui se termine libère une place.", Icons.Filled.Info)
                }
                // The choices made so far; a tap goes back to that step.
                if (step != Step.Offer && offer != null) FormSection {
                    FormButtonRow(offer.name, trailing = { Text(Money.format(offer.totalCents), color = Anouk.colors.secondary) }) {
                        step = Step.Offer
                    }
                    if (step == Step.Payment) {
                        FormDivider()
                        // Only the payment step lists the patient; a new patient is named from the
                        // typed fields, since it has no id yet.
                        FormButtonRow(if (creatingPatient.value) "${newPatient.firstName} ${newPatient.lastName}" else patientName.orEmpty()) {
                            step = Step.Patient
                        }
                    }
                }
                when (step) {
                    Step.Offer -> FormSection("Offre", footer = if (opts.offers.isEmpty()) "Aucune offre en vente pour l'instant." else null) {
                        opts.offers.forEachIndexed { index, o ->
                            if (index > 0) FormDivider()
                            // A tap only selects; moving on waits for the button, and tapping
                            // another offer replaces the choice.
                            OfferChoice(o, selected = o.id == offerId.value) { offerId.value = o.id }
                        }
                    }
                    Step.Patient -> if (creatingPatient.value) {
                        FormSection("Nouveau patient") {
                            FormField(newPatient.firstName, { newPatient = newPatient.copy(firstName = it) }, "Prénom")
                            FormDivider()
                            FormField(newPatient.lastName, { newPatient = newPatient.copy(lastName = it) }, "Nom")
                            FormDivider()
                            FormField(
                                newPatient.email, { newPatient = newPatient.copy(email = it) }, "Email (facultatif)",
                                keyboardType = KeyboardType.Email, capitalization = KeyboardCapitalization.None,
                            )
                            FormDivider()
                            FormField(
                                newPatient.phone, { newPatient = newPatient.copy(phone = it) }, "Téléphone (facultatif)",
                                keyboardType = KeyboardType.Phone, capitalization = KeyboardCapitalization.None,
                            )
                        }
                        FormSection {
                            // Leaves the typed fields in newPatient; only the mode flips back to
                            // the search.
                            FormButtonRow("Choisir un patient existant") { creatingPatient.value = false }
                        }
                    } else {
                        SearchBar("Nom du patient", query, { query = it }, searchFocus, Modifier.fillMaxWidth())
                        // Searched as in the patients list: accents and case are folded on both sides.
                        val needle = fold(query.trim())
                        FormSection {
                            FormButtonRow("Nouveau patient", Icons.Filled.PersonAdd) { creatingPatient.value = true }
                            // Filtered on every recomposition from the loaded list; no request is
                            // sent per keystroke.
                            opts.patients.filter { fold(it.name).contains(needle) }.forEach { p ->
                                FormDivider()
                                FormChoiceRow(p.name, selected = p.id == chosenPatientId.value) { chosenPatientId.value = p.id }
                            }
                        }
                    }
                    Step.Payment -> {
                        FormSection("Praticien") {
                            opts.members.forEachIndexed { index, m ->
                                if (index > 0) FormDivider()
                                // Compared with member, not memberId, so the defaulted member
                                // shows as selected before any tap.
                                FormChoiceRow(m.name, selected = m.id == member) { memberId = m.id }
                            }
                        }
                        FormSection("Règlement") {
                            opts.methods.forEachIndexed { index, m ->
                                if (index > 0) FormDivider()
                                // Likewise compared with payment, so the first method is ticked
                                // until another is chosen.
                                FormChoiceRow(m.label, selected = m.id == payment) { method = m.id }
                            }
                        }
                    }
                }
                errorMessage?.let { ErrorBanner(it) }
                // One button serves every step: Continuer until the payment step, then Vendre la
                // carte. It is disabled while ready is false and shown loading while busy.
                PrimaryButton(
                    if (step == Step.Payment) "Vendre la carte" else "Continuer",
                    onClick = {
                        when (step) {
                            // A patient passed in is already picked, so the sale goes on to the payment.
                            Step.Offer -> step = if (patientId != null) Step.Payment else Step.Patient
                            Step.Patient -> step = Step.Payment
                            Step.Payment -> sell()
                        }
                    },
                    enabled = ready,
                    loading = busy,
                )
            }
        }
    }
}

/** One offer of the first step: its symbol, name and sessions, and its price. */
@Composable
private fun OfferChoice(offer: SellOptions.Offer, selected: Boolean, onClick: () -> Unit) {
    val colors = Anouk.colors
    // The whole row is the tap target, announced as a radio button and at least 64 dp tall.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 64.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TintIcon(offer.symbol, offer.palette, diameter = 40.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                offer.name, color = colors.ink, style = AnoukType.body(16, FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(offer.summary, color = colors.secondary, style = AnoukType.body(13))
        }
        Text(Money.format(offer.totalCents), color = colors.ink, style = AnoukType.title(16))
        // The 24 dp spacer matches the icon's default size, so the price stays in place whether or
        // not the offer is picked.
        if (selected) Icon(Icons.Filled.CheckCircle, "Choisi", tint = colors.blue)
        else Spacer(Modifier.width(24.dp))
    }
}

/**
 * The sell screen's load: GET /sell (with the patient passed in, if any) into [options]. The
 * patient passed in is picked, the only offer too when there is just one, and a cabinet without
 * patients starts on the new-patient form.
 */
internal suspend fun loadSellScreen(
    session: Session,
    preselectedPatientId: String?,
    options: MutableState<SellOptions>,
    offerId: MutableState<String?>,
    patientId: MutableState<String?>,
    creatingPatient: MutableState<Boolean>,
    state: MutableState<LoadState>,
) {
    try {
        // For example, patient p1 gives /sell?patientId=p1, and no patient gives /sell.
        val query = preselectedPatientId?.let { "?patientId=$it" }.orEmpty()
        val loaded = session.api.request("GET", "/sell$query", null, SellOptions.serializer())
        options.value = loaded
        // Only fills an empty choice: exactly one offer picks it, while zero or several leave it
        // null; a choice already made is kept.
        if (offerId.value == null) offerId.value = loaded.offers.singleOrNull()?.id
        // A patient already chosen wins over the one passed in.
        if (patientId.value == null) patientId.value = preselectedPatientId
        // Recomputed on each load. With no patient chosen and an empty patients list, the
        // new-patient form opens; a chosen patient, or any patient to pick from, shows the search.
        creatingPatient.value = patientId.value == null && loaded.patients.isEmpty()
        state.value = LoadState.Loaded
    } catch (error: Exception) {
        session.handle(error)
        // The state turns Failed with the error's message; the options keep whatever they held
        // before.
        state.value = LoadState.Failed(ApiError.message(error))
    }
}
