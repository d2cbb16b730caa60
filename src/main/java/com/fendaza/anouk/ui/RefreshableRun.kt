package com.fendaza.anouk.ui

import androidx.compose.runtime.MutableState

/** Run the refresh action, setting the refreshing flag around it. */
private suspend fun runRefresh(refreshingState: MutableState<Boolean>, onRefresh: suspend () -> Unit) {
    // Set before the suspending call so the flag reads true while it runs.
    refreshingState.value = true
    onRefresh()
    refreshingState.value = false
}
