package com.fendaza.anouk.features.cabinet

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.AccountStatus
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

// Relance le chargement du statut du compte et de l'état de chargement.
internal suspend fun deleteAccountSheetAction(
    session: Session,
    status: MutableState<AccountStatus?>,
    state: MutableState<LoadState?>,
) {
    // Runs the same load step on the same holders, so both status and state are refreshed in
    // place.
    deleteAccountSheetLoad(session, status, state)
}
