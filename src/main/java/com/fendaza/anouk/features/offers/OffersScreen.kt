package com.fendaza.anouk.features.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.features.LocalNavigator
import com.fendaza.anouk.features.Navigator
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukButton
import com.fendaza.anouk.ui.HeaderIcon
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.Refreshable
import com.fendaza.anouk.ui.ScreenHeader
import kotlinx.coroutines.launch

private val Destructive = Color(0xFFE5383B)

@Composable
fun OffersScreen(onBack: () -> Unit) {
    val session = LocalSession.current
    val nav = LocalNavigator.current
    val scope = rememberCoroutineScope()
    val offers = remember { mutableStateListOf<Offer>() }
    var isAdmin by remember { mutableStateOf(false) }
    var loadState by remember { mutableStateOf<LoadState>(LoadState.Loading) }
    var showInactive by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    val hasInactive = offers.any { !it.active }
    // Derived from the full list rather than the visible one, so the chip stays available while
    // only inactive offers are shown.
    val visible = offers.filter { it.active != showInactive } // active offers, or only inactive ones when toggled

    suspend fun load() {
        try {
            // The admin check runs first because its result decides what fetchOffers returns.
            isAdmin = session.rpc.checkIsAdmin()
            // Contents are replaced in place, so the remembered state list keeps its identity
            // across reloads.
            offers.clear(); offers.addAll(session.rpc.fetchOffers(isAdmin))
            // With no inactive offers left, the toggle chip is hidden, so the flag is reset here;
            // otherwise the list would show nothing and offer no way back.
            if (offers.all { it.active }) showInactive = false
            loadState = LoadState.Loaded
        } catch (e: Exception) { loadState = LoadState.Error(e.message ?: "Erreur") }
    }
    // Keyed on Unit, so the initial load runs once while the screen stays in composition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(Anouk.colors.paper)) {
        ScreenHeader(title = "Offres", onBack = onBack) {
            if (isAdmin) HeaderIcon(Icons.Filled.Add, "Nouvelle offre") { showCreate = true }
        }
        Box(Modifier.weight(1f)) {
            // Retry and pull-to-refresh both rerun the whole load, including the admin check.
            Loadable(loadState, onRetry = { load() }) {
                Refreshable(onRefresh = { load() }, modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(Anouk.spacing.lg),
                        contentPadding = PaddingValues(Anouk.spacing.lg),
                    ) {
                        // Only admins see the toggle, and only when at least one inactive offer
                        // exists.
                        if (isAdmin && hasInactive) item {
                            Chip(if (showInactive) "Masquer les inactives" else "Afficher les inactives", showInactive) {
                                showInactive = !showInactive
                            }
                        }
                        // Stays in the list so the toggle chip above it remains reachable; items
                        // below are keyed by offer id.
                        if (visible.isEmpty()) item {
                            Empty("Aucune offre", "Nouvelle offre", isAdmin) { showCreate = true }
                        } else items(visible, key = { it.id }) { offer ->
                            OfferCard(offer, nav, isAdmin)
                        }
                    }
                }
            }
        }
    }

    if (showCreate) {
        // A failed upsert is swallowed by runCatching, and the list reloads either way.
        OfferForm(null, onDismiss = { showCreate = false }, onSave = { name ->
            scope.launch { runCatching { session.rpc.upsertOffer(name, true, null) }; load() }
        })
    }
}

@Composable
private fun Chip(label: String, active: Boolean, onClick: () -> Unit) =
    Box(Modifier.clip(Anouk.shapes.pill).background(if (active) Anouk.colors.emphasis else Anouk.colors.paperEdge.copy(alpha = 0.4f)).clickable(onClick = onClick).padding(horizontal = Anouk.spacing.md, vertical = Anouk.spacing.xs)) {
        Text(label, color = if (active) Anouk.colors.paper else Anouk.colors.ink, fontSize = 13.sp)
    }

@Composable
private fun Empty(title: String, action: String, isAdmin: Boolean, onAdd: () -> Unit) = Column(Modifier.fillMaxWidth().padding(vertical = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Text(title, color = Anouk.colors.inkSubtle, fontWeight = FontWeight.Bold); if (isAdmin) AnoukButton(action, onClick = onAdd, modifier = Modifier.padding(top = 12.dp).width(240.dp))
}

@Composable
private fun OfferCard(offer: Offer, nav: Navigator, isAdmin: Boolean) {
    Card(onClick = { nav.toKickoffs(offer.id) }) {
        Column(Modifier.padding(Anouk.spacing.md)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(offer.name, color = Anouk.colors.ink, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, modifier = Modifier.weight(1f))
                if (!offer.active) Box(Modifier.clip(Anouk.shapes.pill).background(Anouk.colors.emphasis.copy(alpha = 0.15f))) {
                    Text("Inactive", color = Anouk.colors.emphasis, fontWeight = FontWeight.Bold, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
    }
}

@Composable
fun OfferForm(offer: Offer?, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Keyed on offer, so passing a different offer resets the field; null starts it empty.
    var name by remember(offer) { mutableStateOf(offer?.name ?: "") }
    // The name is trimmed before saving, and onSave runs before the dialog closes.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = { if (name.trim().isEmpty()) return@TextButton; onSave(name.trim()); onDismiss() }, enabled = name.isNotBlank(), content = { Text("Enregistrer") }) }, dismissButton = { TextButton(onDismiss) { Text("Annuler") } }, title = { Text(if (offer == null) "Nouvelle offre" else "Modifier l'offre") }, text = {
        OutlinedTextField(name, { name = it }, label = { Text("Nom") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    })
}
