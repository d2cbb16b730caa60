/*
 * Serializable transfer fields without the id or either party's name, with the amount in integer
 * cents.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class TransferInput(
    val fromId: String,
    val toId: String,
    val amountCents: Int,
    val method: String,
    val paidAt: String,
)
