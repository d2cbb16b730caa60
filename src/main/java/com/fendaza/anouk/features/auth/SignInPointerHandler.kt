/*
 * Builds a pointer handler in which holding a press for two seconds unlocks environment switching
 * in the session's preferences and sets both flags so the chooser opens. Shorter presses change
 * nothing.
 */
package com.fendaza.anouk.features.auth

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.fendaza.anouk.core.AppEnvironment
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Session

internal fun signInPointerHandler(
    session: Session,
    canSwitchState: MutableState<Boolean>,
    choosingState: MutableState<Boolean>,
): PointerInputEventHandler = PointerInputEventHandler {
    // Each gesture restarts from a fresh first down, so every press is timed on its own and a
    // short tap leaves all state untouched.
    awaitEachGesture {
        awaitFirstDown()
        // Null means the pointer was still down after 2 seconds; a release or a cancelled gesture
        // ends the wait sooner.
        val released = withTimeoutOrNull(2000) { waitForUpOrCancellation(); true }
        if (released == null) {
            Haptics.success()
            AppEnvironment.unlockSwitching(session.preferences)
            canSwitchState.value = true
            choosingState.value = true
        }
    }
}
