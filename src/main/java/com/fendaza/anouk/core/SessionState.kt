/*
 * Closed set of session states: only SignedIn carries data (a Me), and every other state is a
 * singleton object.
 */
package com.fendaza.anouk.core

/** Top-level session state. */
sealed interface SessionState {
    data object Loading : SessionState

    data object SignedOut : SessionState

    data object Unreachable : SessionState

    data class SignedIn(val me: Me) : SessionState

    data object NeedsCabinet : SessionState
}
