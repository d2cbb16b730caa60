/*
 * Implements the offers feature as Compose screens: a filterable list, a detail page with manager
 * actions, and a create/edit form sheet, all talking to the session's API. OffersScreen loads GET
 * /offers through offersScreenLoad into a remembered state list, filters it by the archived
 * toggle, and pushes Route.OfferDetail with the offer id when a row is tapped. OfferDetailScreen
 * loads one offer through offerDetailScreenLoad; its menu sends PATCH or DELETE or opens the form,
 * and saving or retrying reloads by bumping a refresh key. OfferForm checks the typed fields,
 * sends POST or PATCH with an OfferInput, then calls onClose and onSaved so the caller reloads.
 * State is shared by passing MutableState holders down, so helpers write straight into the
 * screen's state.
 */
package com.fendaza.anouk.features.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendaza.anouk.core.ActiveInput
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CreatedResponse
import com.fendaza.anouk.core.DeletedResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.core.OfferDetail
import com.fendaza.anouk.core.OfferInput
import com.fendaza.anouk.core.OffersResponse
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.anoukJson
import com.fendaza.anouk.features.LocalNavigator
import com.fendaza.anouk.features.Navigator
import com.fendaza.anouk.features.Route
import com.fendaza.anouk.features.cards.CardRow
import com.fendaza.anouk.features.cards.CardsModel
import com.fendaza.anouk.features.cards.LocalCards
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ConfirmDialog
import com.fendaza.anouk.ui.Destructive
import com.fendaza.anouk.ui.EmptyState
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.FilterChip
import com.fendaza.anouk.ui.FormChoiceRow
import com.fendaza.anouk.ui.FormDivider
import com.fendaza.anouk.ui.FormField
import com.fendaza.anouk.ui.FormSection
import com.fendaza.anouk.ui.HeaderIcon
import com.fendaza.anouk.ui.LabeledRow
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.OfferIcons
import com.fendaza.anouk.ui.Pressable
import com.fendaza.anouk.ui.Refreshable
import com.fendaza.anouk.ui.ScreenHeader
import com.fendaza.anouk.ui.Sheet
import com.fendaza.anouk.ui.SheetConfirm
import com.fendaza.anouk.ui.SkeuoMedallion
import com.fendaza.anouk.ui.SmallProminentButton
import com.fendaza.anouk.ui.Tint
import com.fendaza.anouk.ui.TintIcon
import com.fendaza.anouk.ui.palette
import com.fendaza.anouk.ui.symbol
import com.fendaza.anouk.ui.tile
import kotlinx.coroutines.launch

/**
 * Holds all list-screen state: the offers, whether the server allows editing, the load state, the
 * archived toggle and the create sheet. Before the first load finishes, isAdmin is false, so no
 * editing controls appear.
 */
@Composable
fun OffersScreen(onBack: () -> Unit) {
    val session = LocalSession.current
    val nav = LocalNavigator.current
    // Needed because the form's onSaved is a plain callback, so reloading after a save has to
    // start its own coroutine.
    val scope = rememberCoroutineScope()
    val offers = remember { mutableStateListOf<Offer>() }
    val isAdmin = remember { mutableStateOf(false) }
    val loadState = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    val showInactive = remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    // Both values are recomputed from the full list on every recomposition, so a reload or a
    // toggle updates the chip row and the rows together. Example: offers A (active) and B
    // (inactive) with the toggle off show only A, and hasInactive is true.
    val hasInactive = offers.any { !it.active }
    val visible = offers.filter { it.active != showInactive.value } // active offers, or only inactive ones when toggled

    suspend fun load() {
        // The server's canEdit fills isAdmin. Contents are replaced in place, so the remembered
        // state list keeps its identity across reloads.
        // With no inactive offers left, the toggle chip is hidden, so the flag is reset here;
        // otherwise the list would show nothing and offer no way back.
        offersScreenLoad(session, offers, isAdmin, showInactive, loadState)
    }
    // Keyed on Unit, so this runs once when the screen enters composition and not on
    // recompositions; later loads come from retry, pull-to-refresh or a saved form.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(Anouk.colors.paper)) {
        ScreenHeader(title = "Offres", onBack = onBack) {
            // Creating an offer is only offered when the last successful load reported canEdit.
            if (isAdmin.value) HeaderIcon(Icons.Filled.Add, "Nouvelle offre") { showCreate = true }
        }
        Box(Modifier.weight(1f)) {
            // Retry and pull-to-refresh both call the same load, so both follow offersScreenLoad's
            // rule of keeping already loaded offers when a request fails.
            Loadable(loadState.value, onRetry = { load() }) {
                Refreshable(onRefresh = { load() }, modifier = Modifier.fillMaxSize()) {
                    OfferList(
                        offers = visible,
                        showFilters = isAdmin.value && hasInactive,
                        canEdit = isAdmin.value,
                        showArchived = showInactive.value,
                        onShowArchivedChange = { showInactive.value = it },
                        onOpen = { offerTapped(nav, it) },
                        onCreate = { showCreate = true },
                    )
                }
            }
        }
    }

    if (showCreate) {
        // The form sends the offer itself; the list reloads once it is saved.
        OfferForm(null, onClose = { showCreate = false }, onSaved = {
            scope.launch { load() }
        })
    }
}

/**
 * Fills the caller's holders from one GET /offers: canEdit receives the screen's isAdmin and
 * showArchived its archived toggle. The list is cleared only after the request has returned, so a
 * failed request leaves the previous offers in place.
 */
internal suspend fun offersScreenLoad(
    session: Session,
    offers: SnapshotStateList<Offer>,
    canEdit: MutableState<Boolean>,
    showArchived: MutableState<Boolean>,
    loadState: MutableState<LoadState>,
) {
    try {
        // The body is null for a GET; a network or decoding failure throws before clear(), so the
        // catch block sees the old list unchanged.
        val payload = session.api.request("GET", "/offers", null, OffersResponse.serializer())
        offers.clear()
        offers.addAll(payload.offers)
        canEdit.value = payload.canEdit
        // Sans offre archivée, le filtre revient sur les offres en vente.
        if (payload.offers.all { it.active }) showArchived.value = false
        // Setting Loaded here also takes the screen out of an earlier Failed state after a
        // successful retry.
        loadState.value = LoadState.Loaded
    } catch (e: Exception) {
        // Every failure goes to the session handler first; only then does the code decide whether
        // the page shows an error.
        session.handle(e)
        // On conserve les offres déjà chargées : l'échec ne remplace la page
        // que s'il n'y a aucune offre à afficher.
        if (offers.isEmpty()) loadState.value = LoadState.Failed(ApiError.message(e))
    }
}

/**
 * Stateless: it draws the chips, the empty state and the rows from its parameters, and every
 * change goes back through the callbacks, so the toggle and navigation are owned by OffersScreen.
 */
@Composable
private fun BoxScope.OfferList(
    offers: List<Offer>,
    showFilters: Boolean,
    canEdit: Boolean,
    showArchived: Boolean,
    onShowArchivedChange: (Boolean) -> Unit,
    onOpen: (Offer) -> Unit,
    onCreate: () -> Unit,
) {
    // The scroll position is remembered here, so switching between the two filters keeps the same
    // scroll state object.
    val scroll = rememberScrollState()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (showFilters) {
            Row(
                modifier = Modifier.padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip reports the value it stands for rather than toggling, so tapping the
                // selected chip again leaves the filter as it is.
                FilterChip("En vente", null, selected = !showArchived, onClick = { onShowArchivedChange(false) })
                FilterChip("Archivées", null, selected = showArchived, onClick = { onShowArchivedChange(true) })
            }
        }

        // The title depends on the filter and the message on editing rights: an editor on the
        // active tab sees the invitation to create, a non-editor sees that an offer must be
        // created first.
        if (offers.isEmpty()) {
            EmptyState(
                Icons.Filled.LocalOffer,
                if (showArchived) "Aucune offre archivée" else "Commence par une offre",
                if (canEdit) {
                    "Par exemple : 10 séances de pilates."
                } else {
                    "Le titulaire doit d'abord créer une offre."
                },
            ) {
                // The create button only makes sense on the active tab, since a new offer is never
                // archived.
                if (canEdit && !showArchived) SmallProminentButton("Nouvelle offre", onCreate)
            }
        }

        // Each row gets its click lambda from remember keyed on onOpen and the offer, so it is
        // rebuilt when either one changes.
        offers.forEach { offer ->
            Pressable(onClick = remember(onOpen, offer) { { onOpen(offer) } }) {
                OfferRow(offer)
            }
        }
    }
}

/**
 * Plays a tap haptic, then pushes the detail route with only the offer id; the detail screen loads
 * the offer itself from that id.
 */
private fun offerTapped(navigator: Navigator, offer: Offer) {
    Haptics.tap()
    navigator.push(Route.OfferDetail(offer.id))
}

/**
 * An inactive offer is drawn faded: the tile surface at alpha 0.62, the name at 0.55 and a filled
 * icon, while the price and sales count keep full colour.
 */
@Composable
private fun OfferRow(offer: Offer) {
    val colors = Anouk.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tile(20.dp, color = colors.surface.copy(alpha = if (offer.active) 1f else 0.62f))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TintIcon(
            symbol = offer.symbol,
            palette = offer.palette,
            filled = !offer.active,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                offer.name,
                color = colors.ink.copy(alpha = if (offer.active) 1f else 0.55f),
                style = AnoukType.body(17, FontWeight.SemiBold),
            )
            Text(offer.summary, color = colors.secondary, style = AnoukType.body(14))
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The list shows totalCents, the figure the detail page labels "Prix" or "Prix TTC",
            // not the price before tax.
            Text(Money.format(offer.totalCents), color = colors.ink, style = AnoukType.title(17))
            // French singular for zero and one: 0 gives "0 vente", 1 gives "1 vente", 2 gives "2
            // ventes".
            val sales = if (offer.cardsSold > 1) "ventes" else "vente"
            Text(
                "${offer.cardsSold} $sales",
                color = colors.secondary,
                style = AnoukType.body(12, FontWeight.SemiBold),
            )
        }
    }
}

/** Loads one offer into [detail]. An offer that is already shown stays on screen when a reload fails. */
internal suspend fun offerDetailScreenLoad(
    session: Session,
    offerId: String,
    detail: MutableState<OfferDetail?>,
    loadState: MutableState<LoadState>,
) {
    try {
        // On success the whole detail is replaced, and Loaded also clears an earlier Failed state
        // after a retry.
        detail.value = session.api.request("GET", "/offers/$offerId", null, OfferDetail.serializer())
        loadState.value = LoadState.Loaded
    } catch (e: Exception) {
        session.handle(e)
        // An offer that is already shown stays on screen when a reload fails.
        if (detail.value == null) {
            loadState.value = LoadState.Failed(ApiError.message(e))
        }
    }
}

/**
 * Détail d’une offre.
 * Menu (dropdown en haut à droite) pour Modifier / Archiver / Supprimer l’offre (gérant seulement ; les cartes déjà vendues
 * restent intactes).
 */
@Composable
fun OfferDetailScreen(offerId: String, onBack: () -> Unit) {
    val session = LocalSession.current
    // The cards model from composition locals; the body hands it to each sold card's click
    // handler.
    val model = LocalCards.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<OfferDetail?>(null) }
    val loadState = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    // editMode shows the OfferForm, deleteDialogOpen the delete confirmation and menuOpen the
    // header dropdown; errorText holds the last action's failure and is shown by the body's
    // ErrorBanner.
    val editMode = remember { mutableStateOf(false) }
    val deleteDialogOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // On while a pull-to-refresh reloads the offer.
    val loading = remember { mutableStateOf(false) }
    // Incrementing this restarts the LaunchedEffect below and reloads the offer. Saving and
    // retrying both use it, so nothing calls load() directly.
    val refreshKey = remember { mutableIntStateOf(0) }

    // Shared by the LaunchedEffect below; a failed reload keeps a shown offer and only sets Failed
    // when nothing has loaded yet.
    suspend fun load() {
        offerDetailScreenLoad(session, offerId, detail, loadState)
    }

    // Sends PATCH with only the active flag and takes the returned OfferDetail as the new detail,
    // so the badge and menu labels update without a separate reload. A failure goes to errorText
    // rather than loadState, so the page stays up with a banner.
    fun setActive(active: Boolean) {
        errorText.value = null
        scope.launch {
            try {
                detail.value = session.api.request(
                    "PATCH",
                    "/offers/$offerId",
                    anoukJson.encodeToString(ActiveInput.serializer(), ActiveInput(active)),
                    OfferDetail.serializer(),
                )
                Haptics.success()
            } catch (e: Exception) {
                session.handle(e)
                errorText.value = ApiError.message(e)
            }
        }
    }

    // Suppression (gérant) — au succès on revient à l'écran précédent.
    fun delete() {
        errorText.value = null
        scope.launch {
            try {
                session.api.request("DELETE", "/offers/$offerId", null, DeletedResponse.serializer())
                Haptics.success()
                // The screen is left only after the DELETE has returned; on failure it stays and
                // shows the error banner.
                onBack()
            } catch (e: Exception) {
                session.handle(e)
                errorText.value = ApiError.message(e)
            }
        }
    }

    // Keyed on the id and the refresh counter: a new id or a bump restarts the effect and cancels
    // a load that is still running, so only the latest request fills detail.
    LaunchedEffect(offerId, refreshKey.intValue) {
        load()
    }

    // Closes the form and bumps the refresh key, which makes the LaunchedEffect fetch the saved
    // offer again.
    val onOfferSavedFromDetail: () -> Unit = {
        editMode.value = false
        refreshKey.intValue++
    }

    // The dialog is closed before the request starts, so it does not stay open while the DELETE
    // runs; the outcome shows as navigation or as the error banner.
    val onConfirmDeleteFromDetail: () -> Unit = {
        deleteDialogOpen.value = false
        delete()
    }

    Column(Modifier.fillMaxSize().background(Anouk.colors.paper), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The title is left empty because the offer name is shown in the body's header row.
        ScreenHeader(title = "", onBack = onBack) {
            val showDetail = detail.value
            // The menu exists only once a detail has loaded and the server marked it editable; a
            // null detail or canEdit false shows no actions.
            if (showDetail?.canEdit == true) {
                Box {
                    HeaderIcon(Icons.Filled.MoreVert, "Actions") { menuOpen.value = true }
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        // Every menu entry clears errorText first (setActive does it itself), so
                        // an error from an earlier action doesn't show under the new one.
                        DropdownMenuItem(text = { Text("Modifier", color = Anouk.colors.ink, style = AnoukType.body()) },
                            leadingIcon = { Icon(Icons.Filled.Edit, null, tint = Anouk.colors.blue) },
                            onClick = { menuOpen.value = false; errorText.value = null; editMode.value = true })
                        // The label, icon and new value all come from the detail captured for this
                        // composition. Example: an active offer shows "Archiver" and sends
                        // active=false; once the PATCH result replaces the detail, the entry
                        // becomes "Réactiver".
                        DropdownMenuItem(
                            text = { Text(if (showDetail.offer.active) "Archiver" else "Réactiver", color = Anouk.colors.ink, style = AnoukType.body()) },
                            onClick = {
                                menuOpen.value = false
                                setActive(!showDetail.offer.active)
                            },
                            leadingIcon = {
                                Icon(
                                    if (showDetail.offer.active) Icons.Filled.Archive else Icons.Filled.Unarchive,
                                    contentDescription = null,
                                    tint = Anouk.colors.blue,
                                )
                            },
                        )
                        DropdownMenuItem(text = { Text("Supprimer", color = Destructive, style = AnoukType.body()) },
                            leadingIcon = { Icon(Icons.Filled.Delete, null, tint = Destructive) },
                            onClick = { menuOpen.value = false; errorText.value = null; deleteDialogOpen.value = true })
                    }
                }
            }
        }
        Box(Modifier.weight(1f)) {
            // Retry first sets Loading so Loadable shows progress, then bumps the key so the
            // LaunchedEffect runs load again.
            Loadable(loadState.value, onRetry = {
                loadState.value = LoadState.Loading
                refreshKey.intValue++
            }) {
                // The body receives the holder rather than its value, so its pull-to-refresh can
                // write a fresh detail straight into the screen's state.
                OfferDetailBody(session, offerId, detail, loading, errorText, model)
            }
        }

        // Modifier l'offre (gérant).
        if (editMode.value) {
            // editMode is only set from the menu, which is shown only when a detail has loaded, so
            // in practice the form opens in edit mode with that offer.
            OfferForm(
                detail.value?.offer,
                onClose = { editMode.value = false },
                // The reload runs only after the PATCH returns, so the body then shows the saved
                // offer rather than the form input.
                onSaved = { onOfferSavedFromDetail() },   // on reste sur le détail, rechargé
            )
        }

        // Supprimer l'offre (gérant) — confirmation.
        // Confirming this dialog runs delete(), not setActive().
        if (deleteDialogOpen.value) {
            // Counts the sold cards in the loaded detail, falling back to 0 without one. Example:
            // 3 cards gives "Les 3 cartes déjà vendues sont conservées…", while 0 gives only the
            // definitive-action sentence.
            val nOut = detail.value?.cards?.size ?: 0
            ConfirmDialog(
                title = "Supprimer cette offre ?",
                message = if (nOut > 0) "Les $nOut cartes déjà vendues sont conservées. Cette action est définitive." else "Cette action est définitive.",
                confirmLabel = "Supprimer",
                onConfirm = onConfirmDeleteFromDetail, onDismiss = { deleteDialogOpen.value = false },
            )
        }
    }
}

/** The pull-to-refresh of the offer page: reloads the detail into [holder], [loading] on meanwhile. */
private fun refreshOffer(
    session: Session,
    offerId: String,
    holder: MutableState<OfferDetail?>,
    loading: MutableState<Boolean>,
): suspend () -> Unit = {
    loading.value = true
    try {
        // Builds a suspend lambda for Refreshable: loading turns on before the request and off
        // after it, on both success and failure. It never changes loadState, so a failed refresh
        // neither replaces the page nor shows a banner.
        holder.value = session.api.request("GET", "/offers/$offerId", null, OfferDetail.serializer())
    } catch (e: Exception) {
        // The offer already shown stays on screen when a refresh fails.
        session.handle(e)
    }
    loading.value = false
}

/**
 * Opens the tapped card in the cards model by its id.
 */
private fun onCardClick(model: CardsModel, card: Card) {
    model.open(card.id)
}

// Body of the offer detail content: the header, the sale figures and the list
// of sold cards.
@Composable
private fun OfferDetailBody(
    session: Session,
    offerId: String,
    holder: MutableState<OfferDetail?>,
    loading: MutableState<Boolean>,
    errorState: MutableState<String?>,
    model: CardsModel,
) {
    // Draws nothing until a detail exists; the Loading and Failed states are left to the
    // surrounding Loadable.
    val detail = holder.value ?: return
    val offer = detail.offer

    // Tirer pour rafraîchir.
    val refresh = remember(session, offerId) { refreshOffer(session, offerId, holder, loading) }

    // The refresh lambda comes from remember keyed on session and offerId, so Refreshable keeps
    // the same lambda across recompositions of the same offer.
    Refreshable(onRefresh = refresh, modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // En-tête : médaillon + nom, résumé, statut
            Row(
                modifier = Modifier.padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                SkeuoMedallion(symbol = offer.symbol, palette = offer.palette, diameter = 56.dp)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(offer.name, style = AnoukType.title(22), color = Anouk.colors.ink)
                    Text(offer.summary, style = AnoukType.body(15), color = Anouk.colors.secondary)
                    // The badge is dark-tinted "ARCHIVÉE" for an inactive offer and "EN VENTE" on
                    // the ciel colour otherwise.
                    val archived = !offer.active
                    Text(
                        text = if (archived) "ARCHIVÉE" else "EN VENTE",
                        style = AnoukType.caps(10, tracking = 0.6.sp),
                        color = Anouk.colors.ink,
                        modifier = Modifier
                            .background(
                                if (archived) Anouk.colors.ink.copy(alpha = 0.08f) else Anouk.colors.ciel,
                                CircleShape,
                            )
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                    )
                }
            }

            // Erreur éventuelle.
            errorState.value?.let { ErrorBanner(it) }

            // Chiffres des ventes : une seule ligne « Prix » quand HT et TTC
            // coïncident, sinon « Prix TTC » puis « Prix HT ».
            FormSection {
                // Example in cents: totalCents 14000 and priceCents 14000 give one "Prix" row;
                // totalCents 16800 and priceCents 14000 give "Prix TTC" with 16800 followed by a
                // "Prix HT" row with 14000.
                LabeledRow(
                    label = if (offer.totalCents == offer.priceCents) "Prix" else "Prix TTC",
                    value = Money.format(offer.totalCents),
                )
                if (offer.totalCents != offer.priceCents) {
                    FormDivider()
                    LabeledRow(label = "Prix HT", value = Money.format(offer.priceCents))
                }
                FormDivider()
                LabeledRow(label = "Nature de l'acte", value = offer.vatLabel)
                FormDivider()
                // This count is the size of the cards list in the detail response, while the list
                // screen uses the offer's cardsSold field.
                LabeledRow(label = "Cartes vendues", value = "${detail.cards.size}")
                FormDivider()
                // Revenue is taken from the server's revenueCents rather than summed here.
                LabeledRow(label = "Chiffre d'affaires", value = Money.format(detail.revenueCents))
            }

            // Cartes vendues avec cette offre
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "CARTES VENDUES",
                    style = AnoukType.caps(12, tracking = 0.4.sp),
                    color = Anouk.colors.secondary,
                    modifier = Modifier.padding(start = 16.dp),
                )
                // The placeholder line is shown only when no card has been sold; the loop below
                // then draws nothing.
                if (detail.cards.isEmpty()) {
                    Text(
                        "Aucune carte vendue pour l'instant.",
                        style = AnoukType.body(15),
                        color = Anouk.colors.secondary,
                        modifier = Modifier.padding(start = 16.dp),
                    )
                }
                for (card in detail.cards) {
                    // Remembered per card and model, so each row keeps its click lambda until one
                    // of them changes.
                    val onClick = remember(model, card) { { onCardClick(model, card) } }
                    Pressable(onClick = onClick) { CardRow(card) }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Serves both creation (offer null) and editing. The fields are seeded from the offer through
 * remember without keys, so they take the offer's values only when the sheet enters composition
 * and are not reset by later changes to offer.
 */
@Composable
fun OfferForm(offer: Offer?, onClose: () -> Unit, onSaved: (String) -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(offer?.name ?: "") }
    // A new offer starts at "10" sessions; an edited offer shows its stored count.
    val sessions = remember { mutableStateOf((offer?.sessionsCount ?: 10).toString()) }
    // An empty validity means the offer never expires, and it is sent as null.
    val validity = remember { mutableStateOf(offer?.validityDays?.toString() ?: "") }
    // The field shows the price before tax, formatted by Money.input from priceCents; a new offer
    // starts empty.
    val price = remember { mutableStateOf(offer?.let { Money.input(it.priceCents) } ?: "") }
    // A therapeutic act ("Soin thérapeutique") is exempt from VAT; "Hors nomenclature" is taxed.
    val vatExempt = remember { mutableStateOf(offer?.vatExempt ?: false) }
    // The icon and tint are stored as string keys, with a default key for each when creating;
    // OfferIcons and Tint turn them into a vector and a palette.
    val icon = remember { mutableStateOf(offer?.icon ?: "figure.mind.and.body") }
    // The saved offer's summary, shown beside the medallion; a new offer has none yet.
    val summary = remember { mutableStateOf(offer?.summary) }
    val tint = remember { mutableStateOf(offer?.tint ?: "lavender") }
    // Set while a request is in flight; save returns at once while it is on, and the sheet's
    // confirm button receives it.
    var busy by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Resolved again on every composition, so picking a colour updates the preview and the grid
    // highlight straight away.
    val clay = Tint.named(tint.value)

    // Checks sessions, then price; the first failure sets its message and stops before any
    // request, leaving busy off.
    fun save() {
        if (busy) return
        // The text is trimmed before parsing: "" gives null and the "invalide" message, and "0012"
        // gives 12. A digit string too large for Int also parses to null and shows the same
        // message.
        val sessionCount = sessions.value.trim().toIntOrNull()
        if (sessionCount == null) {
            error.value = "Nombre de séances invalide."; return
        }
        // The price text is free-form, so Money.parse decides what is accepted; null means
        // invalid.
        val cents = Money.parse(price.value)
        if (cents == null) {
            error.value = "Prix invalide."; return
        }
        // The validity is blank or digits, so blank becomes null; vatExempt maps to "exempt" or
        // "taxable", and the name is sent untrimmed.
        val input = OfferInput(
            name = name.value, sessionsCount = sessionCount,
            priceCents = cents, validityDays = validity.value.trim().toIntOrNull(),
            vat = if (vatExempt.value) "exempt" else "taxable",
            icon = icon.value, tint = tint.value
        )
        // The flag is raised and the old error cleared only after validation passes, just before
        // the request starts.
        busy = true; error.value = null
        scope.launch {
            try {
                // An edited offer keeps its id; a new one gets the id returned by the API.
                val savedId = if (offer != null) {
                    // The PATCH response is decoded but not kept; the caller reloads instead, and
                    // the existing id is reported.
                    session.api.request(
                        "PATCH", "/offers/${offer.id}", anoukJson.encodeToString(OfferInput.serializer(), input),
                        OfferDetail.serializer()
                    )
                    offer.id
                } else {
                    // Only a creation needs the response, for the id the server assigned.
                    session.api.request(
                        "POST", "/offers", anoukJson.encodeToString(OfferInput.serializer(), input),
                        CreatedResponse.serializer()
                    ).id
                }
                // On success: haptic, then onClose to hide the sheet, then onSaved with the id so
                // the caller can reload.
                Haptics.success(); onClose(); onSaved(savedId)
            } catch (e: Exception) {
                // A failure keeps the sheet open with the message in its error banner and plays
                // the error haptic.
                session.handle(e); error.value = ApiError.message(e); Haptics.error()
            }
            // Cleared after success or failure, so a failed attempt can be retried.
            busy = false
        }
    }

    // Confirming needs a non-blank name. In edit mode the name is read-only, so it keeps the
    // offer's name and the button stays enabled.
    Sheet(
        title = if (offer == null) "Nouvelle offre" else "Modifier l'offre", onClose = onClose,
        confirm = SheetConfirm(
            label = if (offer == null) "Créer l'offre" else "Enregistrer", busy = busy,
            enabled = name.value.isNotBlank(), action = { save() }
        )
    ) {
        FormSection {
            // An edited offer's name is shown but cannot be changed, yet save still sends
            // name.value, which keeps the original name.
            if (offer != null) {
                LabeledRow("Nom", name.value)
            } else {
                FormField(name.value, { v -> onFormFieldChange(name, v) }, "Nom", placeholder = "Pack 10 séances")
            }
        }
        // The resolved palette goes in as the form's tint, while the tint key state goes in as
        // color for the colour picker to write.
        OfferFormSheet(offer, clay, icon, summary, tint, sessions, validity, price, vatExempt, error)
    }
}

// Content of the offer form sheet: display, colour, pictogram, session count, validity,
// price, nature of the act and the current error, if any.
@Composable
private fun ColumnScope.OfferFormSheet(
    offer: Offer?,
    tint: Tint,
    picto: MutableState<String>,
    summary: MutableState<String?>,
    color: MutableState<String>,
    sessions: MutableState<String>,
    validity: MutableState<String>,
    price: MutableState<String>,
    therapeutic: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // — Display —
    FormSection {
        // Here picto is the form's icon key, color the tint key and therapeutic its vatExempt
        // flag.
        TintSectionView(tint, picto, summary)
    }

    // — Colour —
    FormSection(header = "Couleur") {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // One swatch per entry in Tint.names; selection compares the stored key string, not
            // the palette.
            for (name in Tint.names) {
                val t = Tint.named(name)
                val selected = color.value == name
                // The selected swatch gets a 3 dp ring in its deep shade; the others get a
                // zero-width transparent border, so every swatch keeps the same size.
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(t.base)
                        .border(
                            width = if (selected) 3.dp else 0.dp,
                            color = if (selected) t.deep else Color.Transparent,
                            shape = CircleShape,
                        )
                        .clickable { color.value = name },
                )
            }
        }
    }

    // — Pictogram —
    FormSection(header = "Picto") {
        // The large preview above the grid uses the same key and palette as the grid's highlight.
        PictoSectionView(tint, picto)
    }

    // — Sessions and validity —
    FormSection(footer = "Validité vide : sans échéance.") {
        // Sessions and validity are kept as typed text, digits only. KeyboardType.Number only
        // picks the keyboard; the filter drops anything else.
        FormField(
            label = "Séances",
            value = sessions.value,
            placeholder = "10",
            onValueChange = { onFormFieldChange(sessions, it.filter { c -> c.isDigit() }) },
            keyboardType = KeyboardType.Number,
        )
        FormDivider()
        // An empty field here is allowed and means no expiry, unlike the sessions field, where
        // empty fails at save.
        FormField(
            label = "Validité (jours)",
            value = validity.value,
            placeholder = "Sans échéance",
            onValueChange = { onFormFieldChange(validity, it.filter { c -> c.isDigit() }) },
            keyboardType = KeyboardType.Number,
        )
    }

    // — Price —
    FormSection(
        footer = if (offer != null) {
            "Prix payé par le patient aujourd'hui : ${Money.format(offer.totalCents)} TTC. " +
                "Les cartes déjà vendues gardent leur prix."
        } else {
            "Le prix payé par le patient dépend du régime de TVA du cabinet : " +
                "il s'affiche une fois l'offre créée."
        },
    ) {
        // Unlike the count fields, the price is not filtered as it is typed, so separators can be
        // entered; Money.parse checks it only when saving.
        FormField(
            label = "Prix HT (€)",
            value = price.value,
            placeholder = "140,00",
            onValueChange = { onFormFieldChange(price, it) },
            keyboardType = KeyboardType.Decimal,
        )
    }

    // — Nature of the act —
    FormSection(header = "Nature de l'acte") {
        // The two rows are exclusive: "Hors nomenclature" is selected exactly when the flag is
        // false, and each row sets the flag to its own value.
        val outOfNomenclature = !therapeutic.value
        FormChoiceRow("Hors nomenclature", outOfNomenclature) {
            therapeutic.value = false
        }
        FormDivider()
        FormChoiceRow("Soin thérapeutique", therapeutic.value) {
            therapeutic.value = true
        }
    }

    // Shows the message set by save, so validation and request failures appear below the last
    // section.
    error.value?.let { ErrorBanner(text = it) }
}

/**
 * Preview row of the form: the medallion in the chosen icon and colour, with the offer's saved
 * summary beside it when editing.
 */
@Composable
private fun TintSectionView(
    tint: Tint,
    picto: MutableState<String>,
    summary: MutableState<String?>,
) {
    // Only current values are passed, so this section cannot write back to picto or summary.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon key is turned into a vector by OfferIcons, and the resolved palette supplies
        // the colours.
        SkeuoMedallion(symbol = OfferIcons.vector(picto.value), palette = tint, diameter = 56.dp)
        summary.value?.let { Text(it, color = Anouk.colors.secondary, style = AnoukType.body(15)) }
    }
}

/**
 * A centred preview of the chosen icon, then the grid of choices; both read the same picto state.
 */
@Composable
private fun ColumnScope.PictoSectionView(
    tint: Tint,
    picto: MutableState<String>,
) {
    Box(
        Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        TintIcon(
            symbol = OfferIcons.vector(picto.value),
            palette = tint,
            diameter = 54.dp,
        )
    }
    PictoGrid(tint, picto)
}

// Icon section of the offer form: the icon groups and their selectable tiles.
@Composable
@Suppress("LongMethod")
private fun ColumnScope.PictoGrid(t: Tint, picto: MutableState<String>) {
    // Each group is a caption followed by rows of up to six tiles.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OfferIcons.groups.forEach { (group, icons) ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(group, color = Anouk.colors.secondary, style = AnoukType.body(13, FontWeight.SemiBold))
                // A fixed number of equally weighted cells per row.
                icons.chunked(6).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A tile is on when its key equals the picto value, so a key listed in two
                        // groups lights up in both.
                        row.forEach { k ->
                            val on = picto.value == k
                            // Each tile takes an equal weight, and a short row is padded with
                            // weighted spacers, so tiles keep one-sixth of the width. Example: a
                            // group of 8 icons gives a row of 6 and a row of 2 tiles plus 4
                            // spacers.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 42.dp)
                                    .aspectRatio(1.2f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (on) t.base.copy(alpha = 0.7f) else Anouk.colors.ink.copy(alpha = 0.04f))
                                    .clickable { Haptics.tap(); picto.value = k },
                                contentAlignment = Alignment.Center
                            ) {
                                // The icon uses the palette's deep shade when selected and a faded
                                // ink otherwise, matching the tile background.
                                Icon(
                                    OfferIcons.vector(k), null,
                                    Modifier.size(20.dp),
                                    tint = if (on) t.deep else Anouk.colors.ink.copy(alpha = 0.55f)
                                )
                            }
                        }
                        // Balance a short row without stretching its cells.
                        repeat(6 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

// Writes text from an offer form field into that field's state.
private fun onFormFieldChange(
    state: MutableState<String>,
    value: String
) {
    // A plain assignment; any filtering, such as digits only, is done by the caller before the
    // value arrives.
    state.value = value
}
