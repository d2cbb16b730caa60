/*
 * Offers list load exposed as a CoroutineScope extension; it forwards exactly the same five
 * arguments as offersLoad to offersScreenLoad.
 */
package com.fendaza.anouk.features.offers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

import kotlinx.coroutines.CoroutineScope

/** Chargement principal en scope pour l'offres. */
internal suspend fun CoroutineScope.offersLoadInScope(
    session: Session,
    offers: SnapshotStateList<Offer>,
    canEdit: MutableState<Boolean>,
    showsArchived: MutableState<Boolean>,
    state: MutableState<LoadState>,
) {
    // The scope receiver is not forwarded, and both Boolean holders keep the offersScreenLoad
    // order (canEdit, then showsArchived), which the compiler cannot check.
    offersScreenLoad(session, offers, canEdit, showsArchived, state)
}
