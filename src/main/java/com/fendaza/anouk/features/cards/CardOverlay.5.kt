package com.fendaza.anouk.features.cards

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CardStatus
import com.fendaza.anouk.core.DayFormat
import com.fendaza.anouk.core.SessionEntry
import com.fendaza.anouk.ui.Tint
import com.fendaza.anouk.ui.nunito
import java.time.Instant

/**
 * Checks run in priority order: cancelled, closed, full, expired, last stamp, then prompt. Returns
 * null only when stamps exist but sessions are not loaded yet.
 */
private fun footnote(card: Card, used: Int, lastSession: SessionEntry?, loaded: Boolean): String? {
    if (card.cancelled) return "Vente annulée."
    if (card.status == CardStatus.Closed) return "Carte clôturée."
    // This is checked before expiry, so a card whose last stamp is used reports completion even if
    // it has also expired.
    if (used >= card.sessionsTotal) return "Dernier tampon posé : la carte est terminée."
    if (card.status == CardStatus.Expired) {
        return card.expiryLabel?.let { "Carte expirée le $it." } ?: "Carte expirée."
    }
    // The card's own last-session time wins over the loaded entry, and the name below comes from
    // the same source, so the time and the name always belong to the same stamp.
    val lastAt = card.lastSessionAt ?: lastSession?.doneAt
    if (lastAt != null) {
        val who = when {
            card.lastSessionAt != null -> card.lastSessionBy
            lastSession != null -> lastSession.memberName
            else -> null
        }
        return "Dernier tampon : ${DayFormat.dateTime(lastAt)}${who?.let { " · $it" } ?: ""}"
    }
    if (used > 0 && !loaded) return null   // sessions not loaded yet: show no prompt
    return "Touche une case pour tamponner une séance."
}
@Composable
private fun StampCase(index: Int, stamped: Boolean, highlighted: Boolean, tint: Tint) {
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                val cr = CornerRadius(13.dp.toPx())
                drawRoundRect(Color.White.copy(alpha = .62f), cornerRadius = cr)
                val stroke = 1.4.dp.toPx()
                drawRoundRect(
                    color = tint.deep.copy(alpha = if (highlighted) .55f else .32f),
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    cornerRadius = cr,
                    style = Stroke(
                        width = stroke,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                    ),
                )
                if (highlighted) {
                    val s = 2.dp.toPx()
                    drawRoundRect(
                        color = tint.deep.copy(alpha = .50f),
                        topLeft = Offset(s / 2, s / 2),
                        size = Size(size.width - s, size.height - s),
                        cornerRadius = cr,
                        style = Stroke(width = s),
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "${index + 1}",
            color = tint.deep.copy(alpha = if (stamped) .18f else .32f),
            style = TextStyle(fontFamily = nunito, fontWeight = FontWeight.Black, fontSize = 15.sp),
        )
        AnimatedVisibility(
            visible = stamped,
            enter = scaleIn(
                initialScale = 1.7f,
                animationSpec = spring(dampingRatio = .62f, stiffness = 300f),
            ) + fadeIn(),
            exit = scaleOut(
                targetScale = .5f,
                animationSpec = spring(stiffness = 400f),
            ) + fadeOut(),
        ) {
            StampMark(tint, index)
        }
    }
}
