/*
 * Suspending entry point that loads the offers list by forwarding the session, the offers snapshot
 * list and the canEdit, showsArchived and state holders, unchanged, to offersScreenLoad.
 */
package com.fendaza.anouk.features.offers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

/** Chargement de la liste des offres. */
internal suspend fun offersLoad(
    session: Session,
    offers: SnapshotStateList<Offer>,
    canEdit: MutableState<Boolean>,
    showsArchived: MutableState<Boolean>,
    state: MutableState<LoadState>,
) {
    // Argument order must match offersScreenLoad, because canEdit and showsArchived share the type
    // MutableState<Boolean> and a swap would still compile.
    offersScreenLoad(session, offers, canEdit, showsArchived, state)
}
