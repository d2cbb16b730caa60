package com.fendaza.anouk.features.cards

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Marks the card as revealed after a short delay. */
internal suspend fun revealAfterDelay(revealed: MutableState<Boolean>) {
    // Cancelling during this 280 ms wait leaves revealed unchanged.
    delay(280)
    revealed.value = true
}
