/*
 * Serializable balance in cents between two parties; its id joins fromId and toId with '>', so the
 * reversed pair gets a different id.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class Balance(
    val fromId: String,
    val toId: String,
    val fromName: String,
    val toName: String,
    val balanceCents: Int,
    val sessionsCount: Int? = null,
) {
    val id: String get() = "$fromId>$toId"
}
