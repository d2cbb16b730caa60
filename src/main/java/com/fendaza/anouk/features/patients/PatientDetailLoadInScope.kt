/*
 * Patient detail load offered as a CoroutineScope extension; the body is the same single
 * forwarding call to patientDetailScreenLoad as in patientDetailLoad.
 */
package com.fendaza.anouk.features.patients

import androidx.compose.runtime.MutableState

import com.fendaza.anouk.core.PatientDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

import kotlinx.coroutines.CoroutineScope

/** Chargement du détail en scope pour la fiche patiente. */
internal suspend fun CoroutineScope.patientDetailLoadInScope(
    session: Session,
    patientId: String,
    detail: MutableState<PatientDetail?>,
    state: MutableState<LoadState>,
) {
    // The receiver scope is not handed on, so the load runs in the caller's coroutine.
    patientDetailScreenLoad(session, patientId, detail, state)
}
