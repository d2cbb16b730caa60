/*
 * Serializable sale request that links an offer, member, method and patient ID, with newPatient
 * allowed to be null.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable data class SellInput(
    val offerId: String,
    val patientId: String,
    val newPatient: PatientInput?,
    val memberId: String,
    val method: String,
)
