package com.fendaza.anouk.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Signale l'affichage de l'écran (nom de route) à chaque changement de nom. */
@Composable
fun TrackScreen(name: String) {
    // Keyed on name: recomposing with the same name logs the screen only once.
    LaunchedEffect(name) {
        Analytics.screen(name)
    }
}
