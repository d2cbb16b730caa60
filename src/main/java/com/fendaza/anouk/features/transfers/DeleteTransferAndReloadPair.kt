/*
 * Deletes a transfer, then refreshes one pair's detail, writing results into the Compose state
 * holders the caller owns.
 */
package com.fendaza.anouk.features.transfers

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.PairDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.Transfer
import com.fendaza.anouk.ui.LoadState

internal suspend fun deleteTransferAndReloadPair(
  transfer: Transfer,
  session: Session,
  error: MutableState<String?>,
  fromId: String,
  toId: String,
  pair: MutableState<PairDetail?>,
  state: MutableState<LoadState>,
) {
  deleteTransfer(transfer, session) { s -> error.value = s }
  // Runs once the delete call returns, whether or not an error message was written.
  pairLoad(session, fromId, toId, pair, state)
}
