/*
 * Passes the session, team and load-state holders unchanged to teamScreenLoad, adding no behaviour
 * of its own around it.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.Team
import com.fendaza.anouk.ui.LoadState

internal suspend fun teamLoadFirst(
    session: Session,
    team: MutableState<Team?>,
    state: MutableState<LoadState>,
) {
    teamScreenLoad(session, team, state)
}
