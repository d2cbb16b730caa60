package com.fendaza.anouk.features.cabinet

import com.fendaza.anouk.core.AppEnvironment
import com.fendaza.anouk.core.Session

// Bascule la session vers l'environnement choisi.
internal suspend fun accountSheetSwitchEnvironment(session: Session, environment: AppEnvironment) {
    // Forwards the chosen environment to the session unchanged; callers need a coroutine.
    session.switchEnvironment(environment)
}
