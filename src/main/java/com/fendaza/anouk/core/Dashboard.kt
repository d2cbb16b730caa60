/*
 * Holds a dashboard snapshot that kotlinx.serialization can encode and decode: owner and offer
 * flags, the selected period and its options, stat cards, three bar series, and optional transfer
 * totals.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class Dashboard(
    val isOwner: Boolean,
    val hasOffers: Boolean,
    val period: String,
    val periods: List<PeriodOption>,
    val stats: List<Stat>,
    val revenue: List<Bar>,
    val offers: List<Bar>,
    val sessions: List<Bar>,
    val transfers: Transfers? = null,
) {
    @Serializable data class PeriodOption(val value: String, val label: String)
    @Serializable data class Stat(val label: String, val value: String, val sub: String? = null)
    /**
     * Optional fields default to null, so input that omits detail, icon or tint still decodes.
     */
    @Serializable data class Bar(
        val key: String,
        val label: String,
        val value: Int,
        val detail: String? = null,
        val icon: String? = null,
        val tint: String? = null,
    )
    /**
     * Dashboard.transfers defaults to null, so input without transfer data still decodes.
     * totalCents is stored as an Int.
     */
    @Serializable data class Transfers(
        val totalCents: Int,
        val top: List<Balance>,
    )
}
