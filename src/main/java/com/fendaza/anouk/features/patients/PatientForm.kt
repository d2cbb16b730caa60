/*
 * Shows a sheet that creates a patient when patient is null and edits it otherwise, holding the
 * four fields in one PatientInput state that each field edit replaces with a copy. The confirm
 * button calls save, which sends that input as JSON on a coroutine from the composition's scope.
 * On success onClose runs, then onSaved gets the patient id. On failure the session gets the
 * exception and a banner shows its message.
 */
package com.fendaza.anouk.features.patients

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.CreatedResponse
import com.fendaza.anouk.core.Patient
import com.fendaza.anouk.core.PatientInput
import com.fendaza.anouk.core.PatientResponse
import com.fendaza.anouk.core.anoukJson
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.FormDivider
import com.fendaza.anouk.ui.FormField
import com.fendaza.anouk.ui.FormSection
import com.fendaza.anouk.ui.Sheet
import com.fendaza.anouk.ui.SheetConfirm
import com.fendaza.anouk.ui.LocalSession

import kotlinx.coroutines.launch

/// Create or edit a patient.

@Composable
fun PatientForm(patient: Patient?, onClose: () -> Unit, onSaved: (String) -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Seeded once on first composition, with empty strings where values are missing; remember has
    // no keys, so a later different patient does not reset the fields.
    var input by remember {
        mutableStateOf(
            PatientInput(
                firstName = patient?.firstName ?: "",
                lastName = patient?.lastName ?: "",
                email = patient?.email ?: "",
                phone = patient?.phone ?: "",
            ),
        )
    }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun save() {
        // Stops a repeated tap from starting a second request while one is running.
        if (busy) return
        busy = true
        // Clears the last failure so its banner does not stay up during a retry.
        error = null
        scope.launch {
            try {
                // Editing sends PATCH to the patient's own path and passes on the existing id,
                // while creating sends POST and passes on the id from the response.
                if (patient != null) {
                    session.api.request(
                        "PATCH",
                        "/patients/${patient.id}",
                        anoukJson.encodeToString(PatientInput.serializer(), input),
                        PatientResponse.serializer(),
                    )
                    onClose()
                    onSaved(patient.id)
                } else {
                    val created = session.api.request(
                        "POST",
                        "/patients",
                        anoukJson.encodeToString(PatientInput.serializer(), input),
                        CreatedResponse.serializer(),
                    )
                    onClose()
                    onSaved(created.id)
                }
            } catch (e: Exception) {
                // Any exception from the request ends here, after busy was set and before onClose.
                // ApiError turns it into the banner text.
                session.handle(e)
                error = ApiError.message(e)
            }
            // Reached after success or failure, so busy is cleared either way.
            busy = false
        }
    }

    Sheet(
        title = if (patient == null) "Nouveau patient" else "Modifier",
        onClose = onClose,
        confirm = SheetConfirm(
            label = "Enregistrer",
            enabled = input.firstName.isNotBlank() && input.lastName.isNotBlank(),
            busy = busy,
            action = { save() },
        ),
    ) {
        FormSection {
            FormField(
                input.firstName,
                { input = input.copy(firstName = it) },
                "Prénom",
            )
            FormDivider()
            FormField(
                input.lastName,
                { input = input.copy(lastName = it) },
                "Nom",
            )
            FormDivider()
            FormField(
                input.email,
                { input = input.copy(email = it) },
                "Email (facultatif)",
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
            )
            FormDivider()
            FormField(
                input.phone,
                { input = input.copy(phone = it) },
                "Téléphone (facultatif)",
                keyboardType = KeyboardType.Phone,
                capitalization = KeyboardCapitalization.None,
            )
        }
        error?.let { ErrorBanner(it) }
    }
}
