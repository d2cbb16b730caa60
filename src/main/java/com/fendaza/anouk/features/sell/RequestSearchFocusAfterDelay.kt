package com.fendaza.anouk.features.sell

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Donne le focus au champ de recherche après un court délai. */
internal suspend fun requestSearchFocusAfterDelay(searchFocus: FocusRequester) {
    // Gives the field 100 ms to attach first.
    delay(100)
    // Any failure, such as an unattached requester, is dropped.
    runCatching { searchFocus.requestFocus() }
}
