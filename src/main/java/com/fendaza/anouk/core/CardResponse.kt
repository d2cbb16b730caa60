/*
 * Serializable wrapper holding one required Card plus an optional message, null when absent.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class CardResponse(
    val message: String? = null,
    val card: Card
)
