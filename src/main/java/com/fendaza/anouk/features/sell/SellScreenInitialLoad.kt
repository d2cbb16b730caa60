package com.fendaza.anouk.features.sell

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.SellOptions
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

/** Charge les données de l'écran de vente. */
internal suspend fun sellScreenInitialLoad(
    session: Session,
    preselectedPatientId: String?,
    options: MutableState<SellOptions>,
    offerId: MutableState<String?>,
    patientId: MutableState<String?>,
    creatingPatient: MutableState<Boolean>,
    state: MutableState<LoadState>,
) = loadSellScreen(
    session = session,
    preselectedPatientId = preselectedPatientId,
    options = options,
    offerId = offerId,
    patientId = patientId,
    creatingPatient = creatingPatient,
    state = state,
)
