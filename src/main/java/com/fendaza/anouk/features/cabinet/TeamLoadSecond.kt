/*
 * Hands the same session, team and state holders straight to teamScreenLoad; nothing runs before
 * or after that call.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.Team
import com.fendaza.anouk.ui.LoadState

internal suspend fun teamLoadSecond(
    session: Session,
    team: MutableState<Team?>,
    state: MutableState<LoadState>,
) {
    teamScreenLoad(session, team, state)
}
