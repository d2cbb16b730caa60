/*
 * Holds a reusable white close icon for the scan screen.
 */
package com.fendaza.anouk.features.scan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ScanScreenComposables {
    /**
     * Kept as a lambda value so it can be passed straight into slot parameters; accessibility
     * services read the description aloud.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Fermer",
            tint = Color.White,
        )
    }
}
