/*
 * Second CoroutineScope extension for the patient detail load, with the same signature and the
 * same forwarding call as patientDetailLoadInScope.
 */
package com.fendaza.anouk.features.patients

import androidx.compose.runtime.MutableState

import com.fendaza.anouk.core.PatientDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

import kotlinx.coroutines.CoroutineScope

/** Second chargement du détail patiente en scope. */
internal suspend fun CoroutineScope.patientDetailLoadInScopeAlt(
    session: Session,
    patientId: String,
    detail: MutableState<PatientDetail?>,
    state: MutableState<LoadState>,
) {
    // This call is identical to the one in patientDetailLoadInScope, so both functions produce the
    // same effect.
    patientDetailScreenLoad(session, patientId, detail, state)
}
