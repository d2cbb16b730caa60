/*
 * Shows each filter as a lazy-list chip with its label, matching patient count and active state.
 */
package com.fendaza.anouk.features.patients

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fendaza.anouk.ui.FilterChip

// Une puce par filtre, avec le nombre de patients qui y correspondent.
internal fun LazyListScope.patientFilterChips(
    filters: List<PatientFilter>,
    model: PatientsModel,
) {
    items(filters) { filter -> PatientFilterChip(filter, model) }
}

@Composable
fun PatientFilterChip(filter: PatientFilter, model: PatientsModel) {
    // Count reruns the filter over all patients on every recomposition; the selection object is
    // rebuilt only when model or filter changes.
    FilterChip(
        filter.label,
        filter.apply(model.patients).size,
        filter == model.filter,
        remember(model, filter) { PatientFilterSelection(model, filter) },
    )
}
