package com.fendaza.anouk.features.cards

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CardStatus
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.SessionEntry
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.GaugeTrack
import com.fendaza.anouk.ui.PrimaryButton
import com.fendaza.anouk.ui.SkeuoMedallion
import com.fendaza.anouk.ui.palette
import com.fendaza.anouk.ui.recessed
import com.fendaza.anouk.ui.rememberPressScale
import com.fendaza.anouk.ui.skeuoCard
import com.fendaza.anouk.ui.symbol

private val Ink = Color(0xFF0B1035)

// Front of a card: header with the session count, the stamp grid (or a gauge
// for large bundles), the optional error banner, the footnote and the
// payment footer when something is still due.
@Composable
fun StampFace(
    card: Card,
    used: Int,
    lastSession: SessionEntry?,
    loaded: Boolean,
    busy: Boolean,
    error: String?,
    onStamp: () -> Unit,
    onUnstamp: () -> Unit,
    onPay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tint = card.palette
    // Total is never below used, so sessions stamped beyond the bundle still get a cell and the
    // counter never reads past its own total. With 10 sessions and 12 used it shows 12 cells and
    // "12/12".
    val total = card.sessionsTotal.coerceAtLeast(used)
    // Stamping is checked against the bundle size, not the widened total, so an over-used or
    // closed card takes no more stamps.
    val canStamp = used < card.sessionsTotal && card.status != CardStatus.Closed
    // Up to 30 sessions fit as cells; larger bundles switch to the gauge.
    val grid = total <= 30
    // Column count grows with the bundle: 6 gives 3 × 2, 10 gives rows of 4, 4 and 2, and 30 gives
    // 6 rows of 5.
    val cols = when {
        total <= 6 -> 3
        total <= 12 -> 4
        else -> 5
    }

    Column(
        modifier = modifier.skeuoCard(tint).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SkeuoMedallion(card.symbol, tint)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = card.offerName.uppercase(),
                    style = AnoukType.caps(),
                    color = tint.deep.copy(alpha = 0.85f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = card.patientName,
                    style = AnoukType.title(22),
                    color = Ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = "${used}/${total}",
                style = AnoukType.title(17),
                color = tint.deep,
            )
        }

        if (grid) {
            Column(
                modifier = Modifier.fillMaxWidth().recessed(tint).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (rowStart in 0 until total step cols) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (i in rowStart until minOf(rowStart + cols, total)) {
                            val stamped = i < used
                            val pending = i == used && canStamp
                            // Only the last stamped cell and the unstamped cells can be tapped.
                            // With nothing stamped, used - 1 is -1, so every cell qualifies when
                            // stamping is allowed.
                            val enabled = !busy && (stamped || canStamp) && i >= used - 1
                            val (press, pressScale) = rememberPressScale()
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .scale(pressScale)
                                    .alpha(if (i >= used && !canStamp) 0.45f else 1f)
                                    .clickable(
                                        interactionSource = press,
                                        indication = null,
                                        enabled = enabled,
                                        onClick = {
                                            // Only the last stamp can be undone.
                                            if (stamped) {
                                                if (i == used - 1) onUnstamp()
                                            } else if (canStamp) {
                                                onStamp()
                                            }
                                        },
                                    )
                                    .semantics {
                                        // Cells are numbered from 1 for accessibility, while i
                                        // starts at 0.
                                        contentDescription = "Séance ${i + 1}"
                                        stateDescription = if (stamped) "tamponnée" else "à tamponner"
                                    },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                StampCase(i, stamped, pending, tint)
                            }
                        }
                        // Spacers pad a short last row so its cells keep the same width as full
                        // rows. With 10 sessions in 4 columns, the last row holds 2 cells and 2
                        // spacers.
                        repeat(cols - (if (rowStart + cols <= total) cols else total - rowStart)) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        } else {
            // Large bundles: gauge + big stamp action.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Because total is at least used, the fraction stays between 0 and 1.
                GaugeTrack(
                    fraction = if (total == 0) 0f else used.toFloat() / total.toFloat(),
                    tint = tint,
                )
                PrimaryButton(
                    text = "Tamponner une séance",
                    onClick = onStamp,
                    enabled = !busy && canStamp,
                    icon = Icons.Filled.Verified,
                )
                // Undo is offered only once at least one session is stamped.
                if (used > 0) {
                    Text(
                        text = "Annuler la dernière séance",
                        style = AnoukType.body(14, FontWeight.SemiBold),
                        color = tint.deep,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !busy, onClick = onUnstamp)
                            .padding(6.dp),
                    )
                }
            }
        }

        error?.let { ErrorBanner(it) }

        // Footnote slot is always occupied (a space when empty).
        Text(
            text = footnote(card, used, lastSession, loaded) ?: " ",
            style = AnoukType.body(13, FontWeight.SemiBold),
            color = tint.deep.copy(alpha = 0.85f),
            maxLines = 2,
            modifier = Modifier.fillMaxWidth().heightIn(min = 34.dp),
        )

        // The footer appears only for a positive amount due; zero or less hides it.
        if (card.dueCents > 0) {
            // Payment footer for the amount still due.
            val (press, pressScale) = rememberPressScale()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .scale(pressScale)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.8f))
                    .border(1.5.dp, Anouk.colors.corail, CircleShape)
                    .clickable(interactionSource = press, indication = null, enabled = !busy, onClick = onPay)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Reste à encaisser",
                    style = AnoukType.body(15, FontWeight.Bold),
                    color = Ink,
                    modifier = Modifier.weight(1f),
                )
                Text(Money.format(card.dueCents), style = AnoukType.title(17), color = Ink)
                Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = Ink, modifier = Modifier.size(20.dp))
            }
        }
    }
}
