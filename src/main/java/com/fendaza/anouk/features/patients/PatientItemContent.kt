/*
 * Renders one patient in a lazy list as a pressable row; a press plays a tap haptic and pushes
 * that patient's detail route onto the navigator.
 */
package com.fendaza.anouk.features.patients

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Patient
import com.fendaza.anouk.features.Navigator
import com.fendaza.anouk.features.Route
import com.fendaza.anouk.ui.Pressable

@Composable
fun LazyItemScope.PatientItemContent(items: List<Patient>, index: Int, navigator: Navigator) {
    // The index must be valid for items, or this access throws.
    val patient = items[index]
    // animateItem lets the lazy list animate this row as it moves, appears or leaves.
    Pressable(
        onClick = { Haptics.tap(); navigator.push(Route.PatientDetail(patient.id)) },
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 7.dp).animateItem(),
    ) {
        PatientRow(patient)
    }
}
