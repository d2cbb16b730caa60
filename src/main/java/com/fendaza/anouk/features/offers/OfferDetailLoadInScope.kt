/*
 * Same offer detail load as offerDetailLoad, but callable only with a CoroutineScope receiver; its
 * body forwards the same four arguments to offerDetailScreenLoad.
 */
package com.fendaza.anouk.features.offers

import androidx.compose.runtime.MutableState

import com.fendaza.anouk.core.OfferDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

import kotlinx.coroutines.CoroutineScope

/** Chargement de détail en scope pour l'offre détail. */
internal suspend fun CoroutineScope.offerDetailLoadInScope(
    session: Session,
    offerId: String,
    detail: MutableState<OfferDetail?>,
    state: MutableState<LoadState>,
) {
    // The scope receiver is not passed on, so this call behaves exactly like the one in
    // offerDetailLoad.
    offerDetailScreenLoad(session, offerId, detail, state)
}
