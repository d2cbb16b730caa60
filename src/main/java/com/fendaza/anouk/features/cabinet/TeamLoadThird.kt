/*
 * Delegates entirely to teamScreenLoad with the given session, team and state holders, so its
 * effects are exactly that call's.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.Team
import com.fendaza.anouk.ui.LoadState

internal suspend fun teamLoadThird(
    session: Session,
    team: MutableState<Team?>,
    state: MutableState<LoadState>,
) {
    teamScreenLoad(session, team, state)
}
