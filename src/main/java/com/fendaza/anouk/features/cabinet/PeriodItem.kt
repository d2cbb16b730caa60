/*
 * Renders one period option as a filter chip, selected when its value matches the current period;
 * tapping it stores that value and launches a dashboard load in the given scope.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.Dashboard
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.FilterChip
import com.fendaza.anouk.ui.LoadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.PeriodItem(
    index: Int,
    items: List<Dashboard.PeriodOption>,
    scope: CoroutineScope,
    session: Session,
    period: MutableState<String>,
    board: MutableState<Dashboard?>,
    loadState: MutableState<LoadState>,
) {
    val option = items[index]
    FilterChip(
        option.label,
        null,
        option.value == period.value,
        {
            // This is set before launching, so the state passed to loadDashboard already holds the
            // chosen value.
            period.value = option.value
            scope.launch { loadDashboard(session, period, board, loadState) }
        },
    )
}
