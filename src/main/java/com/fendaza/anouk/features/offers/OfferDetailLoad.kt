/*
 * Suspending entry point that loads an offer's detail by forwarding every argument, unchanged and
 * in order, to offerDetailScreenLoad.
 */
package com.fendaza.anouk.features.offers

import androidx.compose.runtime.MutableState

import com.fendaza.anouk.core.OfferDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

/** Chargement du détail de l'offre. */
internal suspend fun offerDetailLoad(
    session: Session,
    offerId: String,
    detail: MutableState<OfferDetail?>,
    state: MutableState<LoadState>,
) {
    // Nothing is returned, so the caller reads any outcome from the detail and state holders it
    // passed in.
    offerDetailScreenLoad(session, offerId, detail, state)
}
