/*
 * Makes the same pairLoad call as reloadPairEffect, passing the session, both ids, pair and state
 * unchanged, so only the entry point differs.
 */
package com.fendaza.anouk.features.transfers

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.PairDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

internal suspend fun reloadPairInitial(
  session: Session,
  fromId: String,
  toId: String,
  pair: MutableState<PairDetail?>,
  state: MutableState<LoadState>,
) {
  pairLoad(session, fromId, toId, pair, state)
}
