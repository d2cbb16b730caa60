/*
 * Sends a password-reset request for the entered email and reports the outcome through the
 * caller's Compose state holders, with success or error haptics.
 */
package com.fendaza.anouk.features.auth

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Session

internal suspend fun forgotPasswordRequest(
    session: Session,
    emailState: MutableState<String>,
    sentState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        session.api.requestPasswordReset(emailState.value)
        sentState.value = true
        Haptics.success()
    } catch (e: Exception) {
        errorState.value = ApiError.message(e)
        Haptics.error()
    }
    // Outside the try, so busy clears after success or any caught failure.
    busyState.value = false
}
