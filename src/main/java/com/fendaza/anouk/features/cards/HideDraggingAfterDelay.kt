package com.fendaza.anouk.features.cards

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the dragging flag after a short delay. */
internal suspend fun hideDraggingAfterDelay(dragging: MutableState<Boolean>) {
    // Cancelling during this 250 ms wait leaves the flag true.
    delay(250)
    dragging.value = false
}
