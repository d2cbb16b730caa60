package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

/** A patient's page: the patient and all of their cards. */
@Serializable
data class PatientDetail(
    val patient: Patient,
    val cards: List<Card>,
)
