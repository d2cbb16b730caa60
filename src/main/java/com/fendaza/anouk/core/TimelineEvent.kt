/*
 * Serializable timeline item with a key, Instant, kind and title; memberName is optional and null
 * by default.
 */
package com.fendaza.anouk.core

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TimelineEvent(
    val key: String,
    @Serializable(with = InstantSerializer::class) val at: Instant,
    val kind: String,
    val title: String,
    val memberName: String? = null,
)
