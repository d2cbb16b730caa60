/*
 * Serializable record of a money transfer between two parties, holding their ids and names, with
 * the amount in integer cents.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class Transfer(
    val id: String,
    val fromId: String,
    val toId: String,
    val fromName: String,
    val toName: String,
    val amountCents: Int,
    val method: String,
    val paidAt: String,
)
