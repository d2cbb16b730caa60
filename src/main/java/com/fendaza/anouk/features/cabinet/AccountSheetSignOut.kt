package com.fendaza.anouk.features.cabinet

import com.fendaza.anouk.core.Session

// Déconnecte la session courante.
internal suspend fun accountSheetSignOut(session: Session) {
    // Only forwards to the session; callers need a coroutine since this suspends.
    session.signOut()
}
