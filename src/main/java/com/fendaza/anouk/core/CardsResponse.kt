/*
 * Serializable wrapper carrying a required list of Card values under the cards key.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class CardsResponse(
    val cards: List<Card>
)
