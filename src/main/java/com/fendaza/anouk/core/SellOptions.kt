/*
 * Holds serializable sale data: whether selling is allowed, offers priced in cents, patient and
 * member choices, the current member id and selectable methods.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class SellOptions(
    val canSell: Boolean,
    val offers: List<Offer>,
    val patients: List<Option>,
    val members: List<Option>,
    val currentMemberId: String,
    val methods: List<Method>,
) {
    @Serializable data class Offer(
        val id: String,
        val name: String,
        val sessionsCount: Int,
        val totalCents: Int,
        val validityDays: Int? = null,
        val icon: String? = null,
        val tint: String? = null,
        val cardsSold: Int? = null,
    ) {
        /**
         * Any count of 1 or less, even 0, reads "1 séance"; 3 gives "3 séances".
         */
        val summary: String get() = if (sessionsCount > 1) "$sessionsCount séances" else "1 séance"
    }
    @Serializable data class Option(val id: String, val name: String)
    @Serializable data class Method(val id: String, val label: String)
}
