package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

/** Creates or edits a patient; a blank email or phone is sent as an empty string. */
@Serializable
data class PatientInput(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String,
)
