/*
 * Serializable offer fields with price in whole cents; only validityDays may be null.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class OfferInput(
    val name: String,
    val sessionsCount: Int,
    val priceCents: Int,
    val validityDays: Int?,
    val vat: String,
    val icon: String,
    val tint: String,
)
