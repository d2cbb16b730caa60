/*
 * Holds ready-made composable lambdas for the transfers screens: a red swipe-to-delete backdrop, a
 * message saying everything has been paid back, and OK and cancel button labels. Each is stored as
 * a receiver-scoped composable value, so callers can pass it straight into a slot expecting
 * RowScope or ColumnScope content.
 */
package com.fendaza.anouk.features.transfers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.Destructive

// Background shown behind a transfer row while it is swiped away
internal val swipeDeleteBackground: @Composable RowScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Destructive)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Arrangement.End pins this icon to the trailing edge, 20dp inside it. The French
        // description is what screen readers announce.
        Icon(Icons.Filled.Delete, contentDescription = "Supprimer", tint = Color.White)
    }
}

/**
 * The ColumnScope receiver means this can only be used as a column slot's content.
 */
internal val allRefundedMessage: @Composable ColumnScope.() -> Unit = {
    Text(
        "Tout est reversé.",
        modifier = Modifier.padding(16.dp),
        color = Anouk.colors.secondary,
        style = AnoukType.body(16)
    )
}

/**
 * The RowScope receiver matches the content-slot type of Material 3 buttons.
 */
internal val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}

/**
 * Same shape as okButtonLabel, so either label fits the same slot.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Annuler")
}
