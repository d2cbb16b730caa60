package com.fendaza.anouk.features.cards

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.CardDetail

// Small helpers that write values into the overlay's state holders.

private fun setCardDetail(state: MutableState<CardDetail>, detail: CardDetail) {
    state.value = detail
}

private fun setCardText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setCardCount(state: MutableState<Int?>, count: Int?) {
    // A null count is stored as given rather than skipped.
    state.value = count
}

private fun setNoteText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setFloatState(state: MutableFloatState, value: Float) {
    // Using floatValue stores the primitive directly and avoids boxing a Float, as writing value
    // would.
    state.floatValue = value
}
