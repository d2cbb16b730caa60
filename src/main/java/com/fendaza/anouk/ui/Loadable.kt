/*
 * Shows one of three things from a LoadState over the whole area it is given: a centred spinner
 * while Loading, an EmptyState with the failure's message and a "Réessayer" button when Failed,
 * and the caller's content once Loaded. Loadable only reads state, so the screen changes after a
 * retry only when the caller passes in a new LoadState.
 */
package com.fendaza.anouk.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** Retry a failed load. */
private suspend fun loadableRetry(retry: suspend () -> Unit) { retry() }

/** A spinner while loading, the error with "Réessayer" on failure, else the content. */
@Composable
fun Loadable(state: LoadState, onRetry: suspend () -> Unit, content: @Composable BoxScope.() -> Unit) {
    // Remembered so a launched retry survives recompositions; the scope is cancelled when Loadable
    // leaves the composition.
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize()) {
        when (state) {
            LoadState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Anouk.colors.blue)
            is LoadState.Failed -> Box(Modifier.align(Alignment.Center)) {
                EmptyState(
                    icon = Icons.Filled.WifiOff,
                    title = "Chargement impossible",
                    message = state.message,
                    action = { SmallProminentButton("Réessayer") { scope.launch { loadableRetry(onRetry) } } },
                )
            }
            LoadState.Loaded -> content()
        }
    }
}
