package com.fendaza.anouk.features.cards

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.Tint

private val Ink = Color(0xFF0B1035)

@Composable
private fun JournalLine(when_: String, text: String, tint: Tint) {
    // Top alignment keeps both texts starting on the same line when one of them wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 gives this label only the width left after the event text takes its natural
        // width, so a long label wraps here rather than squeezing the text.
        Text(
            text = when_,
            modifier = Modifier.weight(1f),
            style = AnoukType.body(14),
            color = tint.deep.copy(alpha = 0.85f),
        )
        // The fixed Ink color keeps event text the same whatever the tint.
        Text(text, style = AnoukType.body(14, FontWeight.SemiBold), color = Ink)
    }
}

// Unknown kinds fall back to the ticket icon.
private fun eventIcon(kind: String): ImageVector = when (kind) {
    "payment" -> Icons.Filled.CreditCard
    "credit" -> Icons.Filled.Description
    "session" -> Icons.Filled.Verified
    "reminder" -> Icons.Filled.Send
    else -> Icons.Filled.ConfirmationNumber
}
