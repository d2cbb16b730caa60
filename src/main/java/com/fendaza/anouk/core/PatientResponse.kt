package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

/** The patient as saved, with an optional message. */
@Serializable
data class PatientResponse(
    val message: String? = null,
    val patient: Patient,
)
