/*
 * Shows the balances between practitioners and the transfers that settle them, on two screens that
 * share the same pieces. TransfersScreen lists every balance and recorded transfer; tapping a
 * balance pushes the pair's statement, passing along the payment methods from its own response.
 * Each screen holds its response and a LoadState in MutableState holders that the suspend loaders
 * at the end write into, and draws them through Loadable and Refreshable. Deleting goes from a
 * swipe to a confirm dialog to a launched coroutine. Recording goes through TransferSheet, whose
 * save posts to /transfers and calls back so the pair reloads. owesLine turns a signed balance
 * into the sentence both screens show.
 */
package com.fendaza.anouk.features.transfers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberSwipeToDismissBoxState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.CreatedResponse
import com.fendaza.anouk.core.DayFormat
import com.fendaza.anouk.core.DeletedResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.PairDetail
import com.fendaza.anouk.core.SellOptions
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.Transfer
import com.fendaza.anouk.core.TransferInput
import com.fendaza.anouk.core.TransfersResponse
import com.fendaza.anouk.core.anoukJson
import com.fendaza.anouk.features.LocalNavigator
import com.fendaza.anouk.features.Route
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ConfirmDialog
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.FormChoiceRow
import com.fendaza.anouk.ui.FormDivider
import com.fendaza.anouk.ui.FormField
import com.fendaza.anouk.ui.FormSection
import com.fendaza.anouk.ui.LabeledRow
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.Refreshable
import com.fendaza.anouk.ui.ScreenHeader
import com.fendaza.anouk.ui.Sheet
import com.fendaza.anouk.ui.SheetConfirm
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Les reversements entre praticiens : qui doit combien à qui, et les reversements enregistrés.
 * Un solde ouvre le relevé de sa paire ; un reversement se supprime d'un glissement.
 */
@Composable
fun TransfersScreen(onBack: () -> Unit) {
    val session = LocalSession.current
    val navigator = LocalNavigator.current
    val scope = rememberCoroutineScope()
    // Null until the first successful load; loadTransfers checks this to decide whether a failure
    // replaces the screen or leaves the old data.
    val data = remember { mutableStateOf<TransfersResponse?>(null) }
    val state = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    val error = remember { mutableStateOf<String?>(null) }
    // The transfer waiting for confirmation. While it is set the dialog below is shown, and
    // dismissing sets it back to null.
    var deleting by remember { mutableStateOf<Transfer?>(null) }

    // Keyed on Unit, so the first load runs once when the screen enters the composition.
    LaunchedEffect(Unit) { loadTransfers(session, data, state) }

    Column(Modifier.fillMaxSize().background(Anouk.colors.paper)) {
        ScreenHeader("Reversements", onBack)
        Box(Modifier.weight(1f)) {
            Loadable(state.value, { reloadTransfers(session, data, state) }) {
                // Nothing is drawn until data holds a response.
                val d = data.value ?: return@Loadable
                Refreshable({ reloadTransfers(session, data, state) }, Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(22.dp),
                    ) {
                        error.value?.let { ErrorBanner(it) }
                        // The hint footer appears only when there is at least one balance to tap.
                        FormSection("Soldes", if (d.balances.isEmpty()) null else "Touche un solde pour voir son relevé.") {
                            if (d.balances.isEmpty()) allRefundedMessage()
                            d.balances.forEachIndexed { i, b ->
                                if (i > 0) FormDivider()
                                // Each balance row pushes the pair screen with its two ids and the
                                // methods from this response, which the pair screen uses to label
                                // transfers and offer choices.
                                BalanceRow(b.fromName, b.toName, b.balanceCents, b.sessionsCount) {
                                    Haptics.tap()
                                    navigator.push(Route.Pair(b.fromId, b.toId, d.methods))
                                }
                            }
                        }
                        // A swipe only marks the transfer; deletion waits for the dialog.
                        TransferList(d.transfers, d.methods) { deleting = it }
                    }
                }
            }
        }
    }

    deleting?.let { transfer ->
        DeleteDialog(transfer, onDismiss = { deleting = null }) {
            // Clears an earlier failure before the new attempt, so the banner reflects only this
            // delete.
            error.value = null
            // Launched in the screen's scope, so it keeps running if the dialog leaves the
            // composition.
            scope.launch { deleteTransferAndReloadTransfers(transfer, session, error, data, state) }
        }
    }
}

/**
 * Le relevé d'une paire : son solde, les séances qui le font et les reversements entre les deux.
 * On y enregistre un reversement, pré-rempli avec le solde.
 */
@Composable
fun PairScreen(fromId: String, toId: String, methods: List<SellOptions.Method>, onBack: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Null until loaded; pairLoad keeps the old statement after a failed refresh as long as this
    // is set.
    val pair = remember { mutableStateOf<PairDetail?>(null) }
    val state = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    val error = remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<Transfer?>(null) }
    var recording by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { reloadPairEffect(session, fromId, toId, pair, state) }

    Column(Modifier.fillMaxSize().background(Anouk.colors.paper)) {
        ScreenHeader("Relevé", onBack)
        Box(Modifier.weight(1f)) {
            Loadable(state.value, { reloadPairInitial(session, fromId, toId, pair, state) }) {
                val p = pair.value ?: return@Loadable
                // Pull to refresh goes through pairLoad, which keeps the shown statement when the
                // request fails.
                Refreshable({ pairLoad(session, fromId, toId, pair, state) }, Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(22.dp),
                    ) {
                        error.value?.let { ErrorBanner(it) }
                        FormSection("Solde") {
                            // owesLine reads zero as a positive balance, so without this branch a
                            // settled pair would show a debt of zero.
                            if (p.balanceCents == 0) allRefundedMessage()
                            else Text(
                                owesLine(p.fromName, p.toName, p.balanceCents),
                                Modifier.padding(16.dp),
                                color = Anouk.colors.ink,
                                style = AnoukType.title(20),
                            )
                            // The four totals below are shown as the server sends them; nothing
                            // here adds them up.
                            FormDivider()
                            LabeledRow("Dû par ${p.fromName}", Money.format(p.owedByFromCents))
                            FormDivider()
                            LabeledRow("Dû par ${p.toName}", Money.format(p.owedByToCents))
                            FormDivider()
                            LabeledRow("Reversé par ${p.fromName}", Money.format(p.paidByFromCents))
                            FormDivider()
                            LabeledRow("Reversé par ${p.toName}", Money.format(p.paidByToCents))
                        }
                        PrimaryButton(
                            "Enregistrer un reversement",
                            onClick = { Haptics.tap(); recording = true },
                            icon = Icons.Filled.Add,
                        )
                        // The sessions section is left out entirely when the pair has no lines.
                        if (p.lines.isNotEmpty()) {
                            FormSection("Séances") {
                                p.lines.forEachIndexed { i, line ->
                                    if (i > 0) FormDivider()
                                    Row(
                                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                            Text(
                                                "${line.patientName} · ${line.offerName}",
                                                color = Anouk.colors.ink,
                                                style = AnoukType.body(16, FontWeight.SemiBold),
                                            )
                                            Text(
                                                "${DayFormat.dayMonth(line.doneAt)} · faite par ${line.doneByName}, " +
                                                    "encaissée par ${line.collectedByName}",
                                                color = Anouk.colors.secondary,
                                                style = AnoukType.body(13),
                                            )
                                        }
                                        // Each line shows its own cents; the balance is not
                                        // recomputed from them here.
                                        Text(Money.format(line.cents), color = Anouk.colors.ink, style = AnoukType.body(16, FontWeight.Bold))
                                    }
                                }
                            }
                        }
                        // The same list and swipe-to-delete as the transfers screen, labelled with
                        // the methods passed in.
                        TransferList(p.transfers, methods) { deleting = it }
                    }
                }
            }
        }
    }

    if (recording) {
        // The sheet needs a loaded pair; while pair is null nothing opens, even if recording is
        // set.
        pair.value?.let { p ->
            TransferSheet(p, methods, onClose = { recording = false }) {
                // Runs in PairScreen's scope, so the reload continues after the sheet has closed.
                // Since the pair is already loaded, a failure leaves the old statement on screen.
                scope.launch { pairLoad(session, fromId, toId, pair, state) }
            }
        }
    }

    deleting?.let { transfer ->
        DeleteDialog(transfer, onDismiss = { deleting = null }) {
            // Clears the previous error before the attempt, as on the transfers screen.
            error.value = null
            scope.launch { deleteTransferAndReloadPair(transfer, session, error, fromId, toId, pair, state) }
        }
    }
}

/** "Léa doit 12,00 € à Marc" : positif, from doit à to ; négatif, to doit à from. */
internal fun owesLine(fromName: String, toName: String, balanceCents: Int): String =
    if (balanceCents >= 0) "$fromName doit ${Money.format(balanceCents)} à $toName"
    else "$toName doit ${Money.format(-balanceCents)} à $fromName"

/** One balance: who owes whom, the number of sessions behind it, and a chevron to its statement. */
@Composable
private fun BalanceRow(fromName: String, toName: String, balanceCents: Int, sessionsCount: Int?, onClick: () -> Unit) {
    // The whole row is the tap target, at least 50 dp tall.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 50.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(owesLine(fromName, toName, balanceCents), color = Anouk.colors.ink, style = AnoukType.body(16, FontWeight.SemiBold))
            // The count line is left out when the server gives no count.
            sessionsCount?.let {
                // Plural only above one: 3 gives 3 séances, while 1 and 0 give 1 séance and 0
                // séance.
                Text(if (it > 1) "$it séances" else "$it séance", color = Anouk.colors.secondary, style = AnoukType.body(13))
            }
        }
        Icon(Icons.Filled.ChevronRight, null, tint = Anouk.colors.secondary)
    }
}

/** The recorded transfers, newest first as the server sends them; each one swipes away to delete. */
@Composable
private fun TransferList(transfers: List<Transfer>, methods: List<SellOptions.Method>, onDelete: (Transfer) -> Unit) {
    // No transfers means no section at all, hint included.
    if (transfers.isEmpty()) return
    FormSection("Reversements enregistrés", "Glisse un reversement vers la gauche pour le supprimer.") {
        transfers.forEachIndexed { i, transfer ->
            if (i > 0) FormDivider()
            // The method id is shown as is when no method in the list has that id.
            TransferRow(transfer, methods.firstOrNull { it.id == transfer.method }?.label ?: transfer.method) {
                onDelete(transfer)
            }
        }
    }
}

/**
 * One recorded transfer: payer to payee, the method label and day, and the amount; a swipe from
 * end to start asks for its deletion.
 */
@Composable
private fun TransferRow(transfer: Transfer, methodLabel: String, onDelete: () -> Unit) {
    // Remembered per row, so each row keeps its own swipe position.
    val swipe = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    SwipeToDismissBox(
        swipe,
        swipeDeleteBackground,
        enableDismissFromStartToEnd = false,
        onDismiss = {
            // The row slides back at once; the transfer goes only once the dialog confirms it.
            scope.launch { swipe.reset() }
            onDelete()
        },
    ) {
        Row(
            Modifier.fillMaxWidth().background(Anouk.colors.surface).padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("${transfer.fromName} → ${transfer.toName}", color = Anouk.colors.ink, style = AnoukType.body(16, FontWeight.SemiBold))
                Text("$methodLabel · ${DayFormat.label(transfer.paidAt)}", color = Anouk.colors.secondary, style = AnoukType.body(13))
            }
            Text(Money.format(transfer.amountCents), color = Anouk.colors.ink, style = AnoukType.body(16, FontWeight.Bold))
        }
    }
}

/**
 * Asks before deleting, naming the two practitioners and the amount so the user can tell which
 * transfer goes.
 */
@Composable
private fun DeleteDialog(transfer: Transfer, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    ConfirmDialog(
        title = "Supprimer ce reversement ?",
        message = "${transfer.fromName} → ${transfer.toName}, ${Money.format(transfer.amountCents)}. " +
            "Le solde sera recalculé.",
        confirmLabel = "Supprimer",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

/**
 * Records a transfer from whoever owes to the other: the amount starts at the balance, the date
 * at today in Paris.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransferSheet(pair: PairDetail, methods: List<SellOptions.Method>, onClose: () -> Unit, onSaved: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // A positive (or zero) balance means from owes to, so from pays; a negative one turns it round.
    val owedByFrom = pair.balanceCents >= 0
    // Payer and payee follow the sign: a balance of -1250 makes toId the payer and fromId the
    // payee.
    val payerId = if (owedByFrom) pair.fromId else pair.toId
    val payeeId = if (owedByFrom) pair.toId else pair.fromId
    // Pre-filled with the size of the balance, so -1250 and 1250 both give Money.input(1250); a
    // zero balance leaves the field empty to be typed.
    var amount by remember { mutableStateOf(if (pair.balanceCents != 0) Money.input(abs(pair.balanceCents)) else "") }
    // Defaults to the first method; with no methods it stays null and the confirm stays disabled.
    var method by remember { mutableStateOf(methods.firstOrNull()?.id) }
    var day by remember { mutableStateOf(DayFormat.todayInParis()) }
    var picking by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Reparsed on every recomposition. It is null while the text does not parse, which disables
    // the confirm and blocks save.
    val cents = Money.parse(amount)

    fun save() {
        val m = method
        // Guards against a second tap while saving and against a missing amount or method.
        if (saving || cents == null || m == null) return
        saving = true
        error = null
        scope.launch {
            try {
                session.api.request(
                    "POST",
                    "/transfers",
                    anoukJson.encodeToString(
                        TransferInput.serializer(),
                        TransferInput(payerId, payeeId, cents, m, DayFormat.string(day)),
                    ),
                    CreatedResponse.serializer(),
                )
                Haptics.success()
                // Closes first, then calls onSaved, so the caller's reload runs with the sheet
                // already gone.
                onClose()
                onSaved()
            } catch (e: Exception) {
                session.handle(e)
                error = ApiError.message(e)
                Haptics.error()
            }
            // Reached after a success or a caught failure, so the confirm leaves its saving state
            // either way.
            saving = false
        }
    }

    Sheet(
        title = "Nouveau reversement",
        onClose = onClose,
        confirm = SheetConfirm("Enregistrer", cents != null && method != null, saving) { save() },
    ) {
        FormSection(
            footer = if (owedByFrom) "${pair.fromName} reverse à ${pair.toName}."
            else "${pair.toName} reverse à ${pair.fromName}.",
        ) {
            FormField(amount, { amount = it }, "Montant", placeholder = "0,00 €", keyboardType = KeyboardType.Decimal)
            FormDivider()
            // The date row is only a button; the picker dialog below does the editing.
            Box(Modifier.clickable { picking = true }) {
                LabeledRow("Date", DayFormat.label(DayFormat.string(day)))
            }
        }
        FormSection(header = "Moyen de paiement") {
            methods.forEachIndexed { i, option ->
                if (i > 0) FormDivider()
                // Ticks the option whose id equals method; a tap replaces it.
                FormChoiceRow(option.label, option.id == method) { method = option.id }
            }
        }
        error?.let { ErrorBanner(it) }
    }

    if (picking) {
        // The picker works in UTC milliseconds; the day itself has no zone.
        val picker = rememberDatePickerState(day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        picker.selectedDateMillis?.let { day = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                        picking = false
                    },
                    content = okButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { picking = false }, content = cancelButtonLabel) },
        ) { DatePicker(picker) }
    }
}

// MARK: - Loads and actions (the screens and the helpers beside them call these)

internal suspend fun loadTransfers(
    session: Session,
    data: MutableState<TransfersResponse?>,
    state: MutableState<LoadState>,
) {
    try {
        // Replaces the whole response; the next line marks it loaded even if an earlier load had
        // failed.
        data.value = session.api.request("GET", "/transfers", null, TransfersResponse.serializer())
        state.value = LoadState.Loaded
    } catch (e: Exception) {
        // session.handle sees every failure before the screen state is touched.
        session.handle(e)
        // A failed reload keeps what is on screen; only a first load turns into the failure.
        if (data.value == null) state.value = LoadState.Failed(ApiError.message(e))
    }
}

/**
 * Loads one pair's statement from /transfers/{fromId}/{toId} with the same rule as loadTransfers:
 * a failure shows only when nothing is loaded yet.
 */
internal suspend fun pairLoad(
    session: Session,
    fromId: String,
    toId: String,
    pair: MutableState<PairDetail?>,
    state: MutableState<LoadState>,
) {
    try {
        pair.value = session.api.request("GET", "/transfers/$fromId/$toId", null, PairDetail.serializer())
        state.value = LoadState.Loaded
    } catch (e: Exception) {
        session.handle(e)
        // With a pair already shown, a failure changes nothing on screen.
        if (pair.value == null) state.value = LoadState.Failed(ApiError.message(e))
    }
}

/** Deletes one transfer; a failure goes to [onError] with the server's message. */
internal suspend fun deleteTransfer(transfer: Transfer, session: Session, onError: (String) -> Unit) {
    try {
        // The reply is decoded as DeletedResponse and otherwise unused; nothing is reloaded here.
        session.api.request("DELETE", "/transfers/${transfer.id}", null, DeletedResponse.serializer())
        Haptics.success()
    } catch (e: Exception) {
        session.handle(e)
        // The message goes to the caller, which decides where to show it.
        onError(ApiError.message(e))
        Haptics.error()
    }
}
