/*
 * Suspending task making the same model.load(session) call as PatientsLoadTask.
 */
package com.fendaza.anouk.features.patients

import com.fendaza.anouk.core.Session

class PatientsReloadTask(
    private val model: PatientsModel,
    private val session: Session,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.load(session)
    }
}
