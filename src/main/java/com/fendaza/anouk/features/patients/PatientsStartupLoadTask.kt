/*
 * Suspending task that takes a CoroutineScope and calls model.load with the stored session.
 */
package com.fendaza.anouk.features.patients

import com.fendaza.anouk.core.Session

import kotlinx.coroutines.CoroutineScope

class PatientsStartupLoadTask(
    private val model: PatientsModel,
    private val session: Session,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        model.load(session)
    }
}
