package com.fendaza.anouk.features.patients

import com.fendaza.anouk.core.Patient

/** Filtres locaux sur la liste des patientes. */
enum class PatientFilter(val label: String) {
    All("Tous"),
    WithCard("Carte en cours"),
    WithoutCard("Sans carte");

    /** Applique le filtre sur la liste donnée. */
    fun apply(patients: List<Patient>): List<Patient> = when (this) {
        All -> patients
        // A null count is read as 0, so such a patient is never in WithCard.
        WithCard -> patients.filter { (it.activeCards ?: 0) > 0 }
        // A null count also lands here; a negative count matches neither this filter nor WithCard,
        // only All.
        WithoutCard -> patients.filter { (it.activeCards ?: 0) == 0 }
    }
}
