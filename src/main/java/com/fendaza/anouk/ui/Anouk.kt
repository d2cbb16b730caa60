/*
 * Exposes the current composition's Anouk color tokens through a composable accessor.
 */
package com.fendaza.anouk.ui

import androidx.compose.runtime.Composable

object Anouk {
    val colors: AnoukColors
        @Composable get() = LocalAnoukColors.current
}
