/*
 * Suspending entry point that loads a patient's detail record by forwarding the session, patientId
 * and both state holders, unchanged, to patientDetailScreenLoad.
 */
package com.fendaza.anouk.features.patients

import androidx.compose.runtime.MutableState

import com.fendaza.anouk.core.PatientDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

/** Chargement du détail de la fiche patiente. */
internal suspend fun patientDetailLoad(
    session: Session,
    patientId: String,
    detail: MutableState<PatientDetail?>,
    state: MutableState<LoadState>,
) {
    // No value is returned, so results reach the caller only through the holders passed in.
    patientDetailScreenLoad(session, patientId, detail, state)
}
