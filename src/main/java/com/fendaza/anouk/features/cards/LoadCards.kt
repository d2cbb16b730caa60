package com.fendaza.anouk.features.cards

import com.fendaza.anouk.core.Session

/** Loads the card set for [session] into [model]. */
suspend fun loadCards(model: CardsModel, session: Session) {
    // Delegates entirely to the model; nothing here retries or caches.
    model.load(session)
}
