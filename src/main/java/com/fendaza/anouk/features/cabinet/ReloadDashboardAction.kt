package com.fendaza.anouk.features.cabinet

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.Dashboard
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

// Suspend action that reloads the dashboard for the currently selected period.
internal fun reloadDashboardAction(
    session: Session,
    period: MutableState<String>,
    board: MutableState<Dashboard?>,
    loadState: MutableState<LoadState>,
): suspend () -> Unit = {
    loadDashboard(session, period, board, loadState)
}
