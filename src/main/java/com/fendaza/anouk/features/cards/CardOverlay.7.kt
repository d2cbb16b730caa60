package com.fendaza.anouk.features.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.TimelineEvent
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.palette
import com.fendaza.anouk.ui.symbol
import com.fendaza.anouk.ui.recessed
import com.fendaza.anouk.ui.skeuoCard
import com.fendaza.anouk.ui.SkeuoMedallion

/**
 * Fixed text color for the patient name, independent of the card's tint.
 */
private val Ink = Color(0xFF0B1035)

// Journal face of a card: header with medallion, patient and offer names, a loading spinner
// or the journal events, and the price, balance, validity and invoice lines.
@Composable
private fun JournalFace(
    card: Card,
    events: List<TimelineEvent>,
    isLoaded: Boolean,
    invoiceNumber: String?,
    invoicePaidBefore: Boolean,
    expanded: Boolean,
    modifier: Modifier = Modifier,
) {
    val tint = card.palette
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = modifier
            .skeuoCard(tint)
            .padding(18.dp),
    ) {
        // Header : médaillon, patiente et offre.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SkeuoMedallion(card.symbol, tint)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "HISTORIQUE",
                    style = AnoukType.caps(),
                    color = tint.deep.copy(alpha = 0.85f),
                )
                // Patient and offer names are each clipped to one line with an ellipsis, so long
                // names keep the header's height fixed.
                Text(
                    text = card.patientName,
                    style = AnoukType.title(22),
                    color = Ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = card.offerName,
                    style = AnoukType.body(14, FontWeight.SemiBold),
                    color = tint.deep.copy(alpha = 0.9f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Timeline des passages, défilable et creusée comme un registre.
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .recessed(tint)
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
        ) {
            // The spinner sits above the events rather than replacing them.
            if (!isLoaded) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 20.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = tint.deep,
                    )
                }
            }
            // Events render whether or not isLoaded is true, so any events already passed in
            // appear under the spinner while loading continues.
            JournalEvents(events, tint, expanded)
        }

        // Pied : prix, reste dû, validité et facture.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Read once so the null check and the "Jusqu'au" text use the same value.
            val expiry = card.expiryLabel
            JournalLine("Prix", Money.format(card.priceCents), tint)
            // A due amount of zero or less gives no line. Only a positive balance is shown.
            if (card.dueCents > 0) {
                JournalLine("Reste à encaisser", Money.format(card.dueCents), tint)
            }
            // A null expiry reads as having no end date rather than hiding the line.
            JournalLine(
                "Valable",
                if (expiry == null) "Sans échéance" else "Jusqu'au $expiry",
                tint,
            )
            // invoicePaidBefore wins over invoiceNumber, so a resumed invoice never shows its
            // number. When both are false and invoiceNumber is null, no invoice line is drawn.
            when {
                invoicePaidBefore -> JournalLine(
                    "Facture",
                    "Reprise, réglée avant Anouk",
                    tint,
                )
                invoiceNumber != null -> JournalLine("Facture", invoiceNumber, tint)
            }
        }
    }
}
