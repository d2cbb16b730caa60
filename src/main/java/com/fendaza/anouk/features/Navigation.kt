/*
 * Exposes the tab's Navigator to composables; reading it unprovided throws.
 */
package com.fendaza.anouk.features

import androidx.compose.runtime.staticCompositionLocalOf

val LocalNavigator = staticCompositionLocalOf<Navigator> {
    error("Pas de navigation")
}
