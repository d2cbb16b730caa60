/*
 * Suspending task that calls model.load with the session stored at construction.
 */
package com.fendaza.anouk.features.patients

import com.fendaza.anouk.core.Session

class PatientsLoadTask(
    private val model: PatientsModel,
    private val session: Session,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.load(session)
    }
}
