/*
 * Submits the invite form: the entered email is POSTed to /team, and on success the sheet closes
 * and onInvited gets a confirmation text. On failure, the session handles the exception and its
 * message is written into error.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.InviteInput
import com.fendaza.anouk.core.InviteResponse
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.anoukJson

internal suspend fun inviteSheetSubmit(
    session: Session,
    onClose: () -> Unit,
    onInvited: (String) -> Unit,
    email: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = session.api.request(
            "POST",
            "/team",
            anoukJson.encodeToString(InviteInput.serializer(), InviteInput(email.value)),
            InviteResponse.serializer(),
        )
        Haptics.success()
        onClose()
        // Only a reply whose message starts with "Invitation envoyée" gets the sent text; any
        // other reply gets the share-the-link text.
        onInvited(
            if (r.message.startsWith("Invitation envoyée"))
                "Invitation envoyée."
            else
                "Invitation créée. Partage le lien pour la transmettre."
        )
    } catch (e: Exception) {
        session.handle(e)
        error.value = ApiError.message(e)
        Haptics.error()
    }
    // This sits after the try/catch, so busy is cleared after success and after any caught
    // failure.
    busy.value = false
}
