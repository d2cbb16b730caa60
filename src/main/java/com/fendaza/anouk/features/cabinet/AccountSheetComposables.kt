/*
 * Holds reusable composable lambdas for the account sheet: a fallback icon for a failed async
 * image load, a trailing chevron, and a two-row information block. Each is stored as a val so
 * callers can pass it straight into a slot parameter. None of them keeps state, and each reads its
 * tint from Anouk.colors when composed.
 */
package com.fendaza.anouk.features.cabinet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.FormDivider

internal object AccountSheetComposables {
    // Icône affichée quand l'image ne se charge pas.
    val logoErrorIcon: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Apartment,
                contentDescription = null,
                tint = Anouk.colors.blue,
            )
        }

    /**
     * This icon is decorative: the null content description lets screen readers skip it.
     */
    val chevronIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = Anouk.colors.secondary,
            )
        }

    /**
     * This is a ColumnScope extension, so it must be invoked inside a Column. It emits the
     * login-account row and the email row in that order, with a single FormDivider between them.
     */
    val accountInfoRows: @Composable ColumnScope.() -> Unit =
        {
            InfoRow(Icons.Filled.PersonRemove, "Ton compte de connexion")
            FormDivider()
            InfoRow(Icons.Filled.Email, "Ton adresse email")
        }
}
