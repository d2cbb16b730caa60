/*
 * Holds one shared instance each of several composable lambdas: no-op content slots for column,
 * row and plain scopes, three tinted Material icons and a cancel label. The icons and the label
 * take their tints from Anouk.colors. Callers can pass these stored lambdas instead of writing a
 * new lambda at each call site. The icon strings are content descriptions for accessibility
 * services.
 */
package com.fendaza.anouk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the components.
internal object ComponentsComposables {
  /**
   * No-op slot for parameters that expect ColumnScope content.
   */
  internal val emptyColumnContent: @Composable (ColumnScope.() -> Unit) = {}

  internal val clearSearchIcon: @Composable (() -> Unit) = {
    Icon(Icons.Filled.Cancel, "Effacer la recherche", tint = Anouk.colors.secondary)
  }

  internal val emptyRowContent: @Composable (RowScope.() -> Unit) = {}

  internal val backIcon: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = Anouk.colors.blue)
  }

  internal val closeIcon: @Composable (() -> Unit) = {
    Icon(Icons.Filled.Close, "Fermer", tint = Anouk.colors.ink)
  }

  internal val emptyContent: @Composable (() -> Unit) = {}

  /**
   * The RowScope receiver lets it fill row-scoped slots, such as Material3 button content.
   */
  internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text("Annuler", color = Anouk.colors.blue)
  }
}
