/*
 * Serializable bundle of an offer, its cards, revenue in cents and an edit flag.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class OfferDetail(
    val canEdit: Boolean,
    val offer: Offer,
    val revenueCents: Int,
    val cards: List<Card>,
)
