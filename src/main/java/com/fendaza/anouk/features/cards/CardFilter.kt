/*
 * Filter choices for card lists, each pairing a display label with a predicate over a card.
 */
package com.fendaza.anouk.features.cards

import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CardStatus

enum class CardFilter(val label: String) {
    Active("En cours"),
    ToRenew("À renouveler"),
    Due("À encaisser"),
    Finished("Terminées"),
    All("Toutes");

    fun matches(card: Card) = when (this) {
        Active -> card.status == CardStatus.Active
        ToRenew -> card.needsRenewal
        Due -> card.dueCents > 0
        // Any status other than Active counts as finished.
        Finished -> card.status != CardStatus.Active
        All -> true
    }
}
