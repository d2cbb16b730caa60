/*
 * Suspending pass-through that asks the session to switch to the chosen environment.
 */
package com.fendaza.anouk.features.auth

import com.fendaza.anouk.core.AppEnvironment
import com.fendaza.anouk.core.Session

internal suspend fun selectEnvironment(session: Session, environment: AppEnvironment) {
    session.switchEnvironment(environment)
}
