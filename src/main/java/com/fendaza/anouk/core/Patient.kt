package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

/**
 * A patient of the cabinet. Missing email or phone is null; activeCards counts the patient's
 * active cards.
 */
@Serializable
data class Patient(
    val id: String,
    val name: String,
    val firstName: String,
    val lastName: String,
    val email: String? = null,
    val phone: String? = null,
    val activeCards: Int? = null,
) {
    /** First letters of the first and last names: "Ana Lopez" gives "AL". */
    val initials: String
        get() = (firstName.take(1) + lastName.take(1)).uppercase()
}
