/*
 * Wraps content in a Material 3 pull-to-refresh box whose spinner follows a remembered flag.
 * Pulling launches the suspend refresh action in the composition's coroutine scope, and the helper
 * raises the flag before the action and lowers it afterwards.
 */
package com.fendaza.anouk.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** Run the refresh action, setting the refreshing flag around it. */
private suspend fun runRefresh(refreshingState: MutableState<Boolean>, onRefresh: suspend () -> Unit) {
    refreshingState.value = true
    try {
        onRefresh()
    } finally {
        // Clearing in finally hides the spinner even if the action throws or the coroutine is
        // cancelled.
        refreshingState.value = false
    }
}

/** Pull to refresh around [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Refreshable(onRefresh: suspend () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { runRefresh(refreshing, onRefresh) } },
        modifier = modifier,
    ) { content() }
}
