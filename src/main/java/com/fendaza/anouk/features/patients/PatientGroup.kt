package com.fendaza.anouk.features.patients

import com.fendaza.anouk.core.Patient
import com.fendaza.anouk.features.cards.fold

/** Un groupe de patients partageant la même initiale (ou « # »). */
data class PatientGroup(val id: String, val patients: List<Patient>) {
    companion object {
        /** Regroupe par initiale du nom de famille ; « # » si ce n'est pas une lettre. */
        fun byInitial(patients: List<Patient>): List<PatientGroup> {
            val grouped = LinkedHashMap<String, MutableList<Patient>>()
            for (patient in patients) {
                // An empty last name, or one whose first character is not a letter, puts the
                // patient under "#".
                val initial = fold(patient.lastName).uppercase()
                    .firstOrNull()
                    ?.takeIf { it.isLetter() }
                    ?.toString() ?: "#"
                grouped.getOrPut(initial) { mutableListOf() }.add(patient)
            }
            // Plain string order puts "#" before the letters. Patients inside a group keep their
            // input order.
            val keys = grouped.keys.sorted()
            return keys.map { PatientGroup(it, grouped.getValue(it)) }
        }
    }
}
