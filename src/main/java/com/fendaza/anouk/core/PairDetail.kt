/*
 * Serializable model of one pair's balance: amounts in cents owed and paid by each side, plus the
 * statement lines and transfers behind them, with display names beside ids.
 */
package com.fendaza.anouk.core

import java.time.Instant
import kotlinx.serialization.Serializable

/** Balance d'une paire + le relevé qui la détaille (lignes et virements). */
@Serializable
data class PairDetail(
    val fromId: String,
    val toId: String,
    val fromName: String,
    val toName: String,
    val balanceCents: Int,
    val owedByFromCents: Int,
    val owedByToCents: Int,
    val paidByFromCents: Int,
    val paidByToCents: Int,
    val lines: List<Line>,
    val transfers: List<Transfer>,
) {
    /**
     * One statement row for a package, timestamped by doneAt, which needs InstantSerializer to be
     * serialized.
     */
    @Serializable
    data class Line(
        val packageId: String,
        @Serializable(InstantSerializer::class)
        val doneAt: Instant,
        val cents: Int,
        val patientName: String,
        val offerName: String,
        val doneByName: String,
        val collectedByName: String,
    )
}
