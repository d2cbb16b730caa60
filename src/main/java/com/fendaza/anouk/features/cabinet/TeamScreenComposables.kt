/*
 * Provides the share and cancel icons for an invitation on the team screen, as composable lambdas
 * that can fill icon slots. Both icons carry a French content description, so screen readers
 * announce the action.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.Destructive

internal object TeamScreenComposables {
    val shareInvitationIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = "Partager le lien d'invitation",
                tint = Anouk.colors.blue,
            )
        }

    /**
     * The tint comes from Destructive rather than from Anouk.colors, which marks cancellation as a
     * destructive action.
     */
    val cancelInvitationIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Cancel,
                contentDescription = "Annuler l'invitation",
                tint = Destructive,
            )
        }
}
