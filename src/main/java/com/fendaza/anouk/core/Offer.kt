/*
 * Holds a serializable offer with amounts in cents and derives a one-line summary of sessions and
 * validity.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

/**
 * Une formule.
 */
@Serializable
data class Offer(
    val id: String,
    val name: String,
    val sessionsCount: Int,
    val priceCents: Int,
    val totalCents: Int,
    val vatExempt: Boolean,
    val vatLabel: String,
    val validityDays: Int? = null,
    val icon: String,
    val tint: String,
    val active: Boolean,
    val cardsSold: Int,
) {
    val summary: String
        get() {
            val s = if (sessionsCount > 1) "$sessionsCount séances" else "1 séance"
            // Null validityDays yields " · sans échéance"; 10 sessions and 30 days give "10
            // séances · 30 jours".
            val v = validityDays?.let { " · $it jours" } ?: " · sans échéance"
            return s + v
        }
}
