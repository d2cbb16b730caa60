/*
 * Draws one card of a list as a tile split in two: a flexible left part with the card's tinted
 * symbol, its texts and badge, then a perforation line and a fixed 84 dp column with the number of
 * sessions left. The palette read from the card tints both the icon and the badge. showPatient
 * decides whether the patient name heads the texts or the offer name takes its place.
 * RoomAnimation is a medium-low-stiffness spring over item offsets, with the offset visibility
 * threshold so it stops once it is within a pixel.
 */
package com.fendaza.anouk.features.cards

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.PerforationLine
import com.fendaza.anouk.ui.TintIcon
import com.fendaza.anouk.ui.palette
import com.fendaza.anouk.ui.symbol
import com.fendaza.anouk.ui.tile

/** How the rows of the cards list move to make room when the list changes. */
val RoomAnimation: FiniteAnimationSpec<IntOffset> =
    spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = IntOffset.VisibilityThreshold)

/**
 * A card of a list: its symbol, the patient (when [showPatient]) and the offer, the status line
 * with the badge, and the sessions left. The caller makes it tappable.
 */
@Composable
fun CardRow(card: Card, showPatient: Boolean = true, modifier: Modifier = Modifier) {
    val colors = Anouk.colors
    val palette = card.palette
    // IntrinsicSize.Min makes the row as tall as its tallest child needs, so the right column's
    // fillMaxHeight and the perforation line stretch to the height the left texts take.
    Row(
        modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min).tile(),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the left part all the width the fixed 84 dp column and the line leave,
        // so long names ellipsize instead of pushing the count out.
        Row(
            modifier = Modifier.weight(1f).padding(start = 14.dp, end = 4.dp, top = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TintIcon(card.symbol, palette)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (showPatient) {
                    Text(
                        card.patientName, color = colors.ink,
                        style = AnoukType.body(17, FontWeight.SemiBold),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Without the patient line, the offer name becomes the title: 17 sp in ink instead
                // of 14 sp in the secondary colour.
                Text(
                    card.offerName, color = if (showPatient) colors.secondary else colors.ink,
                    style = AnoukType.body(if (showPatient) 14 else 17, FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The badge shows only when the card has one, drawn as a pill in the card's
                    // base colour with its deep colour for the text.
                    card.badge?.let {
                        Text(
                            it,
                            Modifier.background(palette.base, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp),
                            color = palette.deep,
                            style = AnoukType.caps(10),
                        )
                    }
                    Text(
                        card.statusLine, color = colors.secondary, style = AnoukType.body(13),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        PerforationLine(
            colors.ink.copy(alpha = 0.12f),
            modifier = Modifier.padding(vertical = 14.dp),
        )
        Column(
            modifier = Modifier.width(84.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("${card.remaining}", color = colors.ink, style = AnoukType.title(26))
            // Only counts above one take the plural: 3 gives restantes, while 1 and 0 both give
            // restante.
            Text(
                if (card.remaining > 1) "restantes" else "restante",
                color = colors.secondary,
                style = AnoukType.body(11, FontWeight.Bold),
            )
        }
    }
}
