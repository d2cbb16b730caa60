package com.fendaza.anouk.features.cards

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fendaza.anouk.core.Card
import com.fendaza.anouk.ui.Pressable

/** The card item slot: resolves the card by index and shows it as a pressable,
 *  animated row that opens the card. */
private class CardItemContent(
    private val items: List<Card>,
    private val model: CardsModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; the card is read again on each recomposition.
        val c = items[index]
        // animateItem is a LazyItemScope member, so it needs this receiver.
        with(scope) {
            // The click captures this card's id, so it opens the card shown, not whatever later
            // sits at the index.
            Pressable(
                onClick = { model.open(c.id) },
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 7.dp).animateItem(),
            ) { CardRow(c) }
        }
    }
}
