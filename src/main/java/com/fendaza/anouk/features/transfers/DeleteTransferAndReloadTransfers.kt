/*
 * Deletes a transfer, then refreshes the transfers list through the data and state holders the
 * caller owns.
 */
package com.fendaza.anouk.features.transfers

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.Transfer
import com.fendaza.anouk.core.TransfersResponse
import com.fendaza.anouk.ui.LoadState

internal suspend fun deleteTransferAndReloadTransfers(
  transfer: Transfer,
  session: Session,
  error: MutableState<String?>,
  data: MutableState<TransfersResponse?>,
  state: MutableState<LoadState>,
) {
  // The callback stores any delete message in error, and the list reload still follows.
  deleteTransfer(transfer, session) { s -> error.value = s }
  loadTransfers(session, data, state)
}
