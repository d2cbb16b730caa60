package com.fendaza.anouk.features.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.OfferIcons
import com.fendaza.anouk.ui.Tint

// Icon section of the offer form: the icon groups and their selectable tiles.
@Composable
@Suppress("LongMethod")
private fun ColumnScope.OfferFormSection(t: Tint, form: MutableState<String>) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Groups render in the order OfferIcons.groups gives. A group with no icons yields no rows
        // and shows only its title.
        OfferIcons.groups.forEach { (group, icons) ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(group, color = Anouk.colors.secondary, style = AnoukType.body(13, FontWeight.SemiBold))
                // A fixed number of equally weighted cells per row.
                icons.chunked(6).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A tile is on when its key equals the form value, so a key listed in two
                        // groups lights up in both.
                        row.forEach { k ->
                            val on = form.value == k
                            // Height follows width at a 1.2:1 ratio, so a 60dp-wide cell is 50dp
                            // tall; heightIn sets a 42dp floor for narrow screens.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 42.dp)
                                    .aspectRatio(1.2f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (on) t.base.copy(alpha = 0.7f) else Anouk.colors.ink.copy(alpha = 0.04f))
                                    .clickable { Haptics.tap(); form.value = k },
                                contentAlignment = Alignment.Center
                            ) {
                                // The glyph tint uses the same on test as the background, so the
                                // tile and its icon switch together.
                                Icon(
                                    OfferIcons.vector(k), null,
                                    Modifier.size(20.dp),
                                    tint = if (on) t.deep else Anouk.colors.ink.copy(alpha = 0.55f)
                                )
                            }
                        }
                        // Balance a short row without stretching its cells.
                        repeat(6 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
