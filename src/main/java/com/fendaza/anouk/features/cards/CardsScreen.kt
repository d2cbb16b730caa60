/*
 * Shows the user's cards as a pull-to-refresh list under a floating top bar. The top bar holds
 * search, a sort menu, filter chips and buttons that open the sell and scan overlays. The session
 * and card model come from composition locals, and loadCards reloads them on first entry, on retry
 * and on refresh. The list reads model.groups, model.sort, model.query and model.filter, and the
 * controls write those same fields. The top bar's measured height is stored in toolsHeight and
 * becomes the list's top padding, so the first rows are never hidden under the bar.
 */
package com.fendaza.anouk.features.cards

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.TrackScreen
import com.fendaza.anouk.features.scan.ScanScreen
import com.fendaza.anouk.features.sell.SellScreen
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.EmptyState
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.Pressable
import com.fendaza.anouk.ui.Refreshable
import com.fendaza.anouk.ui.RoundButton
import com.fendaza.anouk.ui.ScreenBox
import com.fendaza.anouk.ui.SearchBar
import com.fendaza.anouk.ui.SectionCaps
import com.fendaza.anouk.ui.TopBar
import com.fendaza.anouk.ui.glass
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CardsScreen() {
    val session: Session = LocalSession.current
    val model = LocalCards.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalFocusManager.current
    val density = LocalDensity.current
    // Search stays closed until asked for.
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    // Unlike searchOpen, these flags use plain remember, so they are not saved: after the saved
    // state is restored, the sell and scan overlays and the sort menu start closed.
    var selling by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    // The height is in pixels and is written by onSizeChanged on the top bar. It starts at 0, so
    // the list has no top inset until the bar has been measured once.
    var toolsHeight by remember { mutableIntStateOf(0) }
    // The same requester is passed to SearchBar, and toggleTools uses it to focus the field when
    // search opens.
    val search = remember { FocusRequester() }
    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadCards(model, session) }

    // Opening waits 150 ms before requesting focus so the field can be composed and attached
    // first; runCatching absorbs the exception requestFocus throws when the requester is not
    // attached yet. Closing clears focus, empties the query and resets the filter to Active, so
    // the hidden tools no longer narrow the list.
    fun toggleTools() {
        Haptics.tap()
        searchOpen = !searchOpen
        if (searchOpen) {
            scope.launch {
                delay(150)
                runCatching { search.requestFocus() }
            }
        } else {
            keyboard.clearFocus()
            model.query = ""
            model.filter = CardFilter.Active
        }
    }

    ScreenBox {
        // PaddingValues takes dp, so the pixel height is converted with the current density.
        val topInset = with(density) { toolsHeight.toDp() }

        // Loadable renders according to model.state, and both retry and pull-to-refresh call the
        // same loadCards.
        Loadable(model.state, onRetry = { loadCards(model, session) }) {
            Refreshable(onRefresh = { loadCards(model, session) }, modifier = Modifier.fillMaxSize()) {
                val cardGroups = model.groups
                if (cardGroups.isEmpty()) {
                    // The empty message is still placed in a LazyColumn with the top inset, so it
                    // sits below the floating bar inside the refresh container.
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = topInset)) {
                        item {
                            // A non-blank query takes priority over the filter, so the message
                            // points to the search instead of the filter.
                            val searching = model.query.isNotBlank()
                            EmptyState(
                                icon = Icons.Filled.AutoAwesome,
                                title = if (searching) "Aucun résultat" else emptyTitle(model.filter),
                                message = if (searching) "Essaie un nom de patient ou une offre."
                                else emptyMessage(model.filter),
                            )
                        }
                    }
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = topInset, bottom = 16.dp),
                    ) {
                        // Headers are added only when sorting by offer. For groups A then B, the
                        // order is header-A with 4 dp top padding, A's cards, then header-B with
                        // 16 dp top padding, then B's cards.
                        cardGroups.forEachIndexed { groupIndex, section ->
                            if (model.sort == CardSort.Offer) {
                                item(key = "header-${section.id}") {
                                    SectionCaps(
                                        title = section.name,
                                        modifier = Modifier.padding(
                                            start = 26.dp,
                                            top = if (groupIndex == 0) 4.dp else 16.dp,
                                            end = 20.dp,
                                            bottom = 2.dp,
                                        ).animateItem(),
                                    )
                                }
                            }
                            // Each key joins the section id and the card id, so the same card id
                            // in two sections still gives distinct keys; a lazy list rejects
                            // duplicate keys. fadeOutSpec = null turns off the fade when a row is
                            // removed, while placement changes still use RoomAnimation.
                            items(
                                count = section.cards.size,
                                key = KeyAt({ card -> "${section.id}-${card.id}" }, section.cards),
                            ) { index ->
                                Pressable(
                                    onClick = { model.open(section.cards[index].id) },
                                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 9.dp)
                                        .animateItem(placementSpec = RoomAnimation, fadeOutSpec = null),
                                ) { CardRow(card = section.cards[index]) }
                            }
                        }
                    }
                }
            }
        }

        // The top bar floats over the list; its measured height pads the top of the list.
        Box(
            Modifier.fillMaxWidth()
                .onSizeChanged { toolsHeight = it.height }
                .animateContentSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The bar's expanded flag follows searchOpen, so the tools row and the filter chips
            // follow the search toggle.
            TopBar(
                expanded = searchOpen,
                tools = {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each keystroke writes straight to model.query, which the empty-state
                        // branch reads to choose between the search and filter messages.
                        SearchBar(
                            placeholder = "Patient ou offre",
                            value = model.query,
                            onChange = { model.query = it },
                            focus = search,
                            modifier = Modifier.weight(1f),
                        )
                        // The outer Box is the anchor that places the DropdownMenu at the sort
                        // button.
                        Box(contentAlignment = Alignment.TopStart) {
                            Box(
                                modifier = Modifier.size(48.dp).glass(CircleShape)
                                    .clip(CircleShape)
                                    .clickable { Haptics.tap(); sortMenu = true }
                                    .semantics { contentDescription = "Trier : ${model.sort.label}" },
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Filled.SwapVert, null, tint = Anouk.colors.ink) }
                            // Picking an entry sets model.sort and closes the menu; the entry
                            // equal to the current sort shows a check mark.
                            DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                                CardSort.entries.forEach { choice ->
                                    DropdownMenuItem(
                                        text = { Text(choice.label) },
                                        onClick = { model.sort = choice; sortMenu = false },
                                        trailingIcon = { if (choice == model.sort) Icon(Icons.Filled.Check, null) },
                                    )
                                }
                            }
                        }
                    }
                    LazyRow(contentPadding = PaddingValues(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each chip index is drawn by calling the value returned by
                        // FilterItemContent with this item scope and the index.
                        items(CardFilter.entries.size) { index -> FilterItemContent(CardFilter.entries, model)(this, index) }
                    }
                },
                endActions = {
                    RoundButton(
                        icon = if (searchOpen) Icons.Filled.Close else Icons.Filled.Search,
                        description = if (searchOpen) "Masquer la recherche" else "Rechercher, filtrer et trier",
                        active = searchOpen,
                    ) { toggleTools() }
                    RoundButton(
                        icon = Icons.Filled.QrCodeScanner,
                        description = "Scanner une carte",
                        onClick = { Haptics.tap(); scanning = true },
                    )
                    RoundButton(
                        icon = Icons.Filled.Add,
                        description = "Vendre une carte",
                        tint = Anouk.colors.citron,
                        onClick = { Haptics.tap(); selling = true },
                    )
                },
            )
        }
    }

    // TrackScreen is composed for as long as the overlay is shown. After a card is created, it is
    // put into the model with replace and then opened by its id; selling is set back to false only
    // through onClose.
    if (selling) {
        TrackScreen("Sell Card")
        SellScreen(
            onClose = { selling = false },
            onCreated = { card ->
                model.replace(card)
                model.open(card.id)
            },
        )
    }
    // A scanned id is passed to model.open; the scanner is closed only through its onClose.
    if (scanning) {
        TrackScreen("Scan")
        ScanScreen(
            onClose = { scanning = false },
            onCard = { id -> model.open(id) },
        )
    }
}

/**
 * This is only reached when the query is blank, because a non-blank query shows the search message
 * instead. The when covers all five filters.
 */
private fun emptyTitle(filter: CardFilter) = when (filter) {
    CardFilter.Active -> "Aucune carte en cours"
    CardFilter.ToRenew -> "Rien à renouveler"
    CardFilter.Due -> "Rien à encaisser"
    CardFilter.Finished -> "Aucune carte terminée"
    CardFilter.All -> "Aucune carte"
}

/**
 * Active and All share one message, pointing the user to selling a card.
 */
private fun emptyMessage(filter: CardFilter) = when (filter) {
    CardFilter.Active, CardFilter.All -> "Vends une carte : elle arrivera ici."
    CardFilter.ToRenew -> "Les cartes bientôt finies arriveront ici."
    CardFilter.Due -> "Toutes les cartes sont réglées."
    CardFilter.Finished -> "Les cartes dont le dernier tampon est posé arriveront ici."
}
