package com.fendaza.anouk.features.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.fendaza.anouk.core.OfferDetail
import com.fendaza.anouk.features.cards.LocalCards
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.ConfirmDialog
import com.fendaza.anouk.ui.HeaderIcon
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.LocalSession
import com.fendaza.anouk.ui.Loadable
import com.fendaza.anouk.ui.ScreenHeader
import kotlinx.coroutines.launch

/**
 * Détail d’une offre.
 * Menu (dropdown en haut à droite) pour Modifier / Supprimer l’offre (gérant seulement ; les cartes déjà vendues
 * restent intactes).
 */
@Composable
fun OfferDetailScreen(offerId: String, onBack: () -> Unit) {
    val session = LocalSession.current
    val model = LocalCards.current
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<OfferDetail?>(null) }
    var state by remember { mutableStateOf<LoadState>(LoadState.Loading) }
    var showEdit by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var editError by remember { mutableStateOf<String?>(null) }

    suspend fun load() {
        // Resetting to Loading lets Loadable show progress on a retry or reload; the previous
        // detail is kept until the new one arrives.
        state = LoadState.Loading
        try {
            detail = session.repo().loadOfferDetail(offerId)
            state = LoadState.Ready
        } catch (e: Throwable) {
            state = LoadState.Error(e.message ?: "Erreur de chargement")
        }
    }
    // Keyed on Unit, so this first load runs once per entry into composition.
    LaunchedEffect(Unit) { load() }

    // Suppression (gérant) — au succès on revient à l'écran précédent.
    fun delete() {
        scope.launch {
            editError = null
            try {
                // Going back happens only after deleteOffer returns; on failure the screen stays
                // open and editError shows the message in the body.
                session.repo().deleteOffer(offerId)
                onBack()
            } catch (e: Throwable) { editError = e.message ?: "Suppression impossible" }
        }
    }

    Column(Modifier.fillMaxSize().background(Anouk.colors.paper), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader(title = "", onBack = onBack) {
            // The menu appears only once a detail has loaded with canEdit true, so it stays hidden
            // while loading or after a failed load.
            if (detail?.canEdit == true) {
                Box {
                    HeaderIcon(Icons.Filled.MoreVert, "Actions") { showMenu = true }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Both menu entries clear editError first, so an error from an earlier
                        // action doesn't show under the new one.
                        DropdownMenuItem(text = { Text("Modifier", color = Anouk.colors.ink, style = Anouk.typo.body) },
                            leadingIcon = { Icon(Icons.Filled.Edit, null, tint = Anouk.colors.blue) },
                            onClick = { showMenu = false; editError = null; showEdit = true })
                        DropdownMenuItem(text = { Text("Supprimer", color = Anouk.colors.danger, style = Anouk.typo.body) },
                            leadingIcon = { Icon(Icons.Filled.Delete, null, tint = Anouk.colors.danger) },
                            onClick = { showMenu = false; editError = null; showDelete = true })
                    }
                }
            }
        }
        // weight(1f) gives the body all the height left below the header.
        Box(Modifier.weight(1f)) {
            Loadable(state, onRetry = { load() }) {
                val d = detail
                if (d != null) OfferDetailBody(d, onOpenCard = {
                    model.openCard(it)
                }, error = editError)
            }
        }

        // Modifier l'offre (gérant).
        if (showEdit) {
            OfferForm(
                initial = detail?.offer,
                onDismiss = { showEdit = false },
                onSubmit = { input ->
                    scope.launch {
                        // The reload runs only after updateOffer returns, so the body then shows
                        // the saved offer rather than the form input.
                        session.repo().updateOffer(offerId, input)
                        load()   // on reste sur le détail, rechargé
                    }
                },
            )
        }

        // Supprimer l'offre (gérant) — confirmation.
        if (showDelete) {
            // Counts every card attached to the loaded detail; with no detail loaded the count is
            // 0 and only the shorter warning is shown.
            val nOut = detail?.cards?.size ?: 0
            ConfirmDialog(
                title = "Supprimer cette offre ?",
                message = if (nOut > 0) "Les $nOut cartes déjà vendues sont conservées. Cette action est définitive." else "Cette action est définitive.",
                confirmLabel = "Supprimer",
                onConfirm = { delete() }, onDismiss = { showDelete = false },
            )
        }
    }
}
