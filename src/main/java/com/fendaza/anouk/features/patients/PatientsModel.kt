/*
 * Holds the patient screen's state in Compose snapshot state, so readers recompose on change. load
 * fetches patients, replaces the list and sets the load state; refresh repeats it. groups is
 * recomputed on each read from the filter, the query and the list.
 */
package com.fendaza.anouk.features.patients

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Patient
import com.fendaza.anouk.core.PatientsResponse
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.features.cards.fold
import com.fendaza.anouk.ui.LoadState
import kotlinx.coroutines.CancellationException

class PatientsModel {
    val patients: SnapshotStateList<Patient> = mutableStateListOf()
    var state: LoadState by mutableStateOf(LoadState.Loading)
    var query: String by mutableStateOf("")
    var filter: PatientFilter by mutableStateOf(PatientFilter.All)
    var showsTools: Boolean by mutableStateOf(false)

    suspend fun load(session: Session) {
        try {
            val res = session.api.request("GET", "/patients", null, PatientsResponse.serializer())
            // The list is replaced in place, so the same observed SnapshotStateList instance is
            // kept.
            patients.clear(); patients.addAll(res.patients)
            state = LoadState.Loaded
        } catch (error: CancellationException) {
            // The screen left before the answer: nothing failed.
            throw error
        } catch (error: Exception) {
            session.handle(error)
            // An error state appears only when nothing is loaded yet; after a failed refresh the
            // earlier list and state stay.
            if (patients.isEmpty()) state = LoadState.Failed(ApiError.message(error))
        }
    }

    /** Pull to refresh repeats the load; what is shown stays until the answer comes. */
    suspend fun refresh(session: Session) = load(session)

    val groups: List<PatientGroup>
        get() {
            // Query and name pass through the same fold before matching; a blank query skips the
            // search.
            val needle = fold(query.trim())
            var list = filter.apply(patients)
            if (needle.isNotEmpty()) list = list.filter { fold(it.name).contains(needle) }
            return PatientGroup.byInitial(list)
        }
}
