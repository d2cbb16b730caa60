/*
 * Shows one patient's dossier: a header with the patient's name and contact buttons, summary
 * figures worked out from the patient's cards, and the cards themselves with active ones listed
 * first. PatientDetailScreen keeps the loaded PatientDetail and the LoadState in two MutableState
 * holders, and patientDetailScreenLoad fills both from GET /patients/{id}. The screen reloads on
 * first composition, on retry, on pull to refresh, after the patient is edited, after a card is
 * sold, and when the card model's openedId goes back to null. The private composables only read
 * the loaded data and pass taps back up as callbacks.
 */
package com.fendaza.anouk.features.patients

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CardStatus
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.Patient
import com.fendaza.anouk.core.PatientDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.features.cards.CardRow
import com.fendaza.anouk.features.cards.LocalCards
import com.fendaza.anouk.features.sell.SellScreen
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.HeaderIcon
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.Pressable
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.Refreshable
import com.fendaza.anouk.ui.ScreenHeader
import com.fendaza.anouk.ui.SectionCaps
import com.fendaza.anouk.ui.Tint
import com.fendaza.anouk.ui.glass
import com.fendaza.anouk.ui.Nunito
import com.fendaza.anouk.ui.tile
import kotlinx.coroutines.launch

/**
 * Dossier patient — header with contact actions, financial figures, and the
 * patient's cards.
 */
@Composable
fun PatientDetailScreen(patientId: String, onBack: () -> Unit) {
    val session = LocalSession.current
    val cardsModel = LocalCards.current
    val scope = rememberCoroutineScope()
    // The detail is kept as a MutableState, not only a delegated var, so the holder itself can be
    // passed to the load function that writes into it.
    val detailState = remember { mutableStateOf<PatientDetail?>(null) }
    val detail by detailState
    val loadState = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    var showEdit by remember { mutableStateOf(false) }
    var showSell by remember { mutableStateOf(false) }

    // Binds the shared load to this screen's session, id and state holders; the retry, refresh,
    // edit and sell paths all call it.
    suspend fun load() = patientDetailScreenLoad(session, patientId, detailState, loadState)
    // Keyed on Unit, so it runs once when the screen enters composition and recomposition does not
    // restart it.
    LaunchedEffect(Unit) { patientDetailLoadInScope(session, patientId, detailState, loadState) }
    // Coming back from a card should refresh this dossier, otherwise it shows
    // stale cards.
    LaunchedEffect(cardsModel.openedId) {
        // At first composition detail is still null, so this guard stops a second fetch from
        // racing the initial load; a reload only happens once a dossier exists and no card is
        // open.
        if (cardsModel.openedId == null && detail != null) patientDetailLoadInScopeAlt(session, patientId, detailState, loadState)
    }

    Column(modifier = Modifier.fillMaxSize().background(Anouk.colors.paper)) {
        // Empty title; the contact actions live under the name.
        ScreenHeader(title = "", onBack = onBack) {
            // Stays disabled until a dossier is loaded, because the form is handed
            // detail?.patient.
            HeaderIcon(Icons.Filled.Edit, "Modifier le patient", enabled = detail != null) { showEdit = true }
        }
        Box(modifier = Modifier.weight(1f)) {
            Loadable(loadState.value, { load() }) {
                // The content needs a non-null detail, and a delegated val can't be smart-cast. If
                // detail is null, this draws nothing rather than an empty dossier.
                val data = detail ?: return@Loadable
                Refreshable(
                    onRefresh = { load() },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp)
                            .padding(top = 8.dp, bottom = 110.dp),
                        verticalArrangement = Arrangement.spacedBy(22.dp),
                    ) {
                        Header(data.patient)
                        Figures(data.cards)
                        // A tapped card's id goes to cardsModel.open; closing that card resets
                        // openedId, and the effect above then reloads this dossier.
                        CardsSection(data.cards) { id -> cardsModel.open(id) }
                    }
                }
                // Overlays the bottom of the scroll area; the column's 110.dp bottom padding lets
                // the last card scroll clear of this button.
                PrimaryButton(
                    title = "Vendre une carte",
                    onClick = { Haptics.tap(); showSell = true },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 10.dp),
                    icon = Icons.Filled.Add,
                )
            }
        }
    }

    // onSaved is not a suspend callback, so the reload is launched in the screen's coroutine
    // scope.
    if (showEdit) {
        PatientForm(
            patient = detail?.patient,
            onClose = { showEdit = false },
            onSaved = { scope.launch { load() } },
        )
    }
    if (showSell) {
        // The new card is handed to the card model first, then the dossier is reloaded so the
        // figures and list include it.
        SellScreen(
            patientId = patientId,
            onClose = { showSell = false },
            onCreated = { card -> cardsModel.replace(card); scope.launch { load() } },
        )
    }
}

/** The dossier's load: GET /patients/{id}; a failure keeps a dossier already shown. */
internal suspend fun patientDetailScreenLoad(
    session: Session,
    patientId: String,
    detail: MutableState<PatientDetail?>,
    state: MutableState<LoadState>,
) {
    // The state is not set back to Loading here, so a refresh leaves the current content on screen
    // while the request runs.
    try {
        detail.value = session.api.request("GET", "/patients/$patientId", null, PatientDetail.serializer())
        // Loaded is set only after the response has decoded and been stored, so a failed request
        // never reaches it.
        state.value = LoadState.Loaded
    } catch (error: Exception) {
        // Every failure goes to the session first, and only then is the screen's state decided.
        session.handle(error)
        // Keep showing what we had on a refresh failure.
        if (detail.value == null) state.value = LoadState.Failed(ApiError.message(error))
    }
}

/**
 * The avatar colour comes from the patient id, not the name, so editing the name leaves it
 * unchanged. The contact row shows only the buttons whose value is present.
 */
@Composable
private fun Header(patient: Patient) {
    val context = LocalContext.current
    val tint = Tint.named(Tint.stableName(patient.id))
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The modifiers apply in order: shadow, then gradient fill, then white ring, all on the
        // same circle.
        Box(
            modifier = Modifier
                .size(96.dp)
                .shadow(
                    10.dp,
                    CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.15f),
                    spotColor = Color.Black.copy(alpha = 0.15f),
                )
                .background(
                    Brush.verticalGradient(listOf(tint.light, tint.base, tint.shade)),
                    CircleShape,
                )
                .border(1.5.dp, Color.White.copy(alpha = 0.9f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                patient.initials,
                color = tint.deep,
                style = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Nunito),
            )
        }
        Text(
            patient.name,
            color = Anouk.colors.ink,
            style = AnoukType.title(28),
            textAlign = TextAlign.Center,
        )
        // A placeholder appears only when both phone and email are missing; otherwise each present
        // value gets its own button.
        if (patient.email == null && patient.phone == null) {
            Text(
                "Aucun contact renseigné",
                color = Anouk.colors.secondary,
                style = AnoukType.body(14),
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                patient.phone?.let { phone ->
                    ContactButton(Icons.Filled.Phone, phone) {
                        // Only digits and '+' are kept, so "+33 6 12-34" dials "+3361234".
                        val digits = phone.filter { ch -> ch.isDigit() || ch == '+' }
                        // If no app can handle the intent, the exception is swallowed and the tap
                        // does nothing.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")))
                        }
                    }
                }
                patient.email?.let { email ->
                    ContactButton(Icons.Filled.Email, email) {
                        runCatching {
                            // ACTION_SENDTO with a mailto: URI limits the choice to apps that
                            // handle that scheme.
                            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ContactButton(icon: ImageVector, label: String, onTap: () -> Unit) {
    // The width is capped at 220.dp so a long email ellipsizes. The clip comes before clickable so
    // the press ripple stays inside the pill.
    Row(
        modifier = Modifier
            .height(40.dp)
            .widthIn(max = 220.dp)
            .glass(CircleShape)
            .clip(CircleShape)
            .clickable { Haptics.tap(); onTap() }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // No content description, because the label text beside the icon already says what the
        // button is.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = Anouk.colors.blue)
        Text(
            label,
            style = AnoukType.body(14, FontWeight.SemiBold),
            color = Anouk.colors.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Every total covers all cards whatever their status; only the active count filters. For cards
 * priced 5000 and 3000 cents with 0 and 1500 due, the third tile shows Money.format(8000) with
 * "Money.format(1500) à encaisser" highlighted.
 */
@Composable
private fun Figures(cards: List<Card>) {
    val totalDue = cards.sumOf { it.dueCents }
    val totalUsed = cards.sumOf { it.used }
    val totalPaid = cards.sumOf { it.priceCents }
    val active = cards.count { it.status == CardStatus.Active }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Figure(
            "Cartes", cards.size.toString(),
            if (active > 0) "dont $active en cours" else null,
            Modifier.weight(1f),
        )
        Figure("Séances", totalUsed.toString(), null, Modifier.weight(1f))
        Figure(
            "Total acheté", Money.format(totalPaid),
            if (totalDue > 0) "${Money.format(totalDue)} à encaisser" else null,
            Modifier.weight(1f), highlight = totalDue > 0,
        )
    }
}

/**
 * A title, a value and a subtitle line, stacked in a tile. Equal weights from the caller give the
 * three tiles equal widths.
 */
@Composable
private fun Figure(
    title: String,
    value: String,
    sub: String?,
    modifier: Modifier,
    highlight: Boolean = false,
) {
    Column(
        modifier = modifier.tile(18.dp, hi = false).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(title, style = AnoukType.body(12, FontWeight.SemiBold), color = Anouk.colors.secondary)
        Text(
            value,
            style = AnoukType.title(if (value.length > 9) 15 else 20),
            color = Anouk.colors.ink,
            maxLines = 1,
        )
        // A missing subtitle draws a single space, so every tile keeps three text lines and they
        // line up across the row.
        Text(
            sub ?: " ",
            style = AnoukType.body(11, if (highlight) FontWeight.SemiBold else FontWeight.Normal),
            color = if (highlight) Anouk.colors.corail else Anouk.colors.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Two filters, concatenated, keep the incoming order within the active group and within the rest.
 * With no cards, the message shows and the loop below draws nothing.
 */
@Composable
private fun CardsSection(cards: List<Card>, onOpen: (String) -> Unit) {
    // Active cards first, then the inactive tail.
    val ordered = cards.filter { it.status == CardStatus.Active } +
        cards.filter { it.status != CardStatus.Active }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionCaps("Cartes", Modifier.padding(start = 6.dp))
        if (ordered.isEmpty()) {
            Text(
                "Aucune carte pour l'instant. La première vendue arrivera ici.",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Anouk.colors.surface, RoundedCornerShape(20.dp))
                    .padding(16.dp),
                color = Anouk.colors.secondary,
                style = AnoukType.body(15),
            )
        }
        for (card in ordered) {
            // Each row passes its id to onOpen rather than opening the card itself.
            Pressable(onClick = { onOpen(card.id) }) { CardRow(card, false) }
        }
    }
}
