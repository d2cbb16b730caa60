/*
 * Serializable record pairing an id with a completion Instant; memberName defaults to null when
 * omitted.
 */
package com.fendaza.anouk.core

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SessionEntry(
    val id: String,
    @Serializable(with = InstantSerializer::class) val doneAt: Instant,
    val memberName: String? = null,
)
