package com.fendaza.anouk.features.offers

import androidx.compose.runtime.MutableState

// Each helper writes text from an offer form field into that field's state.
private fun onFormFieldChange(
    state: MutableState<String>,
    value: String
) {
    // Setting value makes any composable reading this state recompose. The text is stored exactly
    // as given, including an empty string.
    state.value = value
}

private fun onFormFieldChange2(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun onFormFieldChange3(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun onFormFieldChange4(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun onFormFieldChange5(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}
