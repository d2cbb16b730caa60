package com.fendaza.anouk.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Carnet côté client.
 */
@Serializable
data class Card(
    val id: String,
    val offerName: String,
    val patientId: String,
    val patientName: String,
    val memberName: String? = null,
    val sessionsTotal: Int,
    val used: Int,
    val remaining: Int,
    val status: CardStatus,
    val cancelled: Boolean,
    /** Date d'expiration ou null. */
    val expiresAt: String? = null,
    val daysLeft: Int? = null,
    val priceCents: Int,
    val dueCents: Int,
    val needsRenewal: Boolean,
    val hint: String,
    val offerId: String? = null,
    val offerIcon: String? = null,
    val offerTint: String? = null,
    val icon: String? = null,
    val tint: String? = null,
    val patientLastName: String? = null,
    val patientFirstName: String? = null,
    /** Dernière séance. */
    @Serializable(with = InstantSerializer::class)
    val lastSessionAt: Instant? = null,
    val lastSessionBy: String? = null,
) {
    /** Ligne de statut. */
    val statusLine: String
        get() = when {
            // Cancellation is checked before status, so a cancelled sale shows this whatever its
            // status.
            cancelled -> "Vente annulée"
            // Only Closed gets a fixed text; Active, Done and Expired fall through to hint.
            status == CardStatus.Closed -> "Clôturée"
            else -> hint
        }

    /** Badge d'état, null pour une carte active. */
    val badge: String?
        get() = when {
            // Cancellation outranks status here too, matching statusLine.
            cancelled -> "ANNULÉE"
            else -> when (status) {
                // This when has no else branch, so a new CardStatus value must get a case here.
                // Active alone yields no badge.
                CardStatus.Active -> null
                CardStatus.Done -> "TERMINÉE"
                CardStatus.Expired -> "EXPIRÉE"
                CardStatus.Closed -> "CLÔTURÉE"
            }
        }

    /** Date d'expiration formatée. */
    val expiryLabel: String?
        get() = expiresAt?.let { DayFormat.longLabel(it) }

    /** Nom de famille pour le tri des patients, à défaut le dernier mot du nom complet. */
    val sortLastName: String
        get() = patientLastName ?: patientName.split(" ").lastOrNull() ?: patientName
}
