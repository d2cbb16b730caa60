/*
 * Refreshes the transfers list by passing the session and the data and state holders unchanged to
 * loadTransfers.
 */
package com.fendaza.anouk.features.transfers

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.TransfersResponse
import com.fendaza.anouk.ui.LoadState

internal suspend fun reloadTransfers(
  session: Session,
  data: MutableState<TransfersResponse?>,
  state: MutableState<LoadState>,
) {
  loadTransfers(session, data, state)
}
