/*
 * Pairs an id and display name with the cards it holds.
 */
package com.fendaza.anouk.features.cards

import com.fendaza.anouk.core.Card

data class CardGroup(
    val id: String,
    val name: String,
    val cards: List<Card>,
)
