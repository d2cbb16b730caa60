/*
 * Holds a serializable snapshot of a user with their cabinet nested inside, so both encode and
 * decode as one kotlinx.serialization object.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

/** User identity and cabinet details used for analytics. */
@Serializable
data class AnalyticsIdentity(
    val userId: String,
    val name: String,
    val email: String,
    val role: String,
    val memberId: String,
    val memberSince: String,
    val environment: String,
    val cabinet: Cabinet,
) {
    /**
     * Only city and subscriptionStatus have defaults, so input may omit just those keys and they
     * decode as null; every other cabinet field must be present.
     */
    @Serializable
    data class Cabinet(
        val id: String,
        val name: String,
        val plan: String,
        val city: String? = null,
        val vatRegime: String,
        val createdAt: String,
        val subscriptionStatus: String? = null,
        val autoReminders: Boolean,
        val onlinePaymentsActive: Boolean,
        val teamSize: Int,
        val activeOffers: Int,
        val patients: Int,
    )
}
