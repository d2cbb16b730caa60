/*
 * Holds two Compose slot lambdas, typed for a Coil SubcomposeAsyncImage's error and loading
 * states.
 */
package com.fendaza.anouk.features

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

// Icônes de repli de l'image de RootScreen, en erreur et pendant le chargement.
internal object RootScreenPlaceholders {
    /**
     * contentDescription is null, so accessibility services treat the icon as decorative.
     */
    val error: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Icon(Icons.Filled.Apartment, contentDescription = null)
    }

    /**
     * Draws the same icon as error, so the image area looks unchanged when loading fails.
     */
    val loading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Icon(Icons.Filled.Apartment, contentDescription = null)
    }
}
