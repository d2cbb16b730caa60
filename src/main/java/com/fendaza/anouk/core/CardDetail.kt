package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

/**
 * La carte détaillée : la carte + ses sessions + sa timeline.
 */
@Serializable
data class CardDetail(
    val card: Card,
    val sessions: List<SessionEntry>,
    val timeline: List<TimelineEvent>? = null,
    val invoiceNumber: String? = null,
    val imported: Boolean? = null,
)
