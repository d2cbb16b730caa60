/*
 * Wraps a list of patients in one object that kotlinx.serialization can encode and decode.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable data class PatientsResponse(val patients: List<Patient>)
