/*
 * Suspending wrapper that delegates sign-out entirely to the given session.
 */
package com.fendaza.anouk.features.auth

import com.fendaza.anouk.core.Session

internal suspend fun signOutSession(session: Session) {
    session.signOut()
}
