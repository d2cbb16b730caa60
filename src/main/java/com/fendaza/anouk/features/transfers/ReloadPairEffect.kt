/*
 * Reloads the detail for the pair given by fromId and toId by passing every argument unchanged to
 * pairLoad.
 */
package com.fendaza.anouk.features.transfers

import androidx.compose.runtime.MutableState
import com.fendaza.anouk.core.PairDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState

internal suspend fun reloadPairEffect(
  session: Session,
  fromId: String,
  toId: String,
  pair: MutableState<PairDetail?>,
  state: MutableState<LoadState>,
) {
  pairLoad(session, fromId, toId, pair, state)
}
