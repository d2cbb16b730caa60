package com.fendaza.anouk.features.offers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.core.OffersResponse
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.EmptyState
import com.fendaza.anouk.ui.FilterChip
import com.fendaza.anouk.ui.LoadState
import com.fendaza.anouk.ui.Pressable
import com.fendaza.anouk.ui.SmallProminentButton

/**
 * Reloads the offers into the caller's state. On failure, the list, canEdit and the filter keep
 * their previous values.
 */
private suspend fun loadOffers(
    session: Session,
    offers: SnapshotStateList<Offer>,
    canEdit: MutableState<Boolean>,
    showArchived: MutableState<Boolean>,
    loadState: MutableState<LoadState>,
) {
    try {
        val payload = session.api.request("GET", "/offers", null, OffersResponse.serializer())
        // The list is cleared and refilled in place rather than replaced, so whoever holds this
        // SnapshotStateList sees the new contents.
        offers.clear()
        offers.addAll(payload.offers)
        canEdit.value = payload.canEdit
        // Sans offre archivée, le filtre revient sur les offres en vente.
        if (payload.offers.all { it.active }) showArchived.value = false
        loadState.value = LoadState.Loaded
    } catch (e: Exception) {
        // Any exception lands here, not only API errors. A failure with offers already shown
        // leaves loadState as it was.
        session.handle(e)
        // On conserve les offres déjà chargées : l'échec ne remplace la page
        // que s'il n'y a aucune offre à afficher.
        if (offers.isEmpty()) loadState.value = LoadState.Failed(ApiError.message(e))
    }
}

@Composable
private fun BoxScope.RefreshableContent(
    offers: List<Offer>,
    showFilters: Boolean,
    canEdit: Boolean,
    showArchived: Boolean,
    onShowArchivedChange: (Boolean) -> Unit,
    onOpen: (Offer) -> Unit,
    onCreate: () -> Unit,
) {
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
                FilterChip("En vente", null, selected = !showArchived, onClick = { onShowArchivedChange(false) })
                FilterChip("Archivées", null, selected = showArchived, onClick = { onShowArchivedChange(true) })
            }
        }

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
                // Creating is offered only to editors, and only in the for-sale view, not the
                // archived one.
                if (canEdit && !showArchived) SmallProminentButton("Nouvelle offre", onCreate)
            }
        }

        offers.forEach { offer ->
            Pressable(onClick = remember(onOpen, offer) { { onOpen(offer) } }) {
                OfferRow(offer)
            }
        }
    }
}
