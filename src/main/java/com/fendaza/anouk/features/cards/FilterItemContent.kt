package com.fendaza.anouk.features.cards

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fendaza.anouk.ui.FilterChip

/** The filter-tab item slot: resolves the filter by index and shows it as a chip
 *  with its count, selected when it is the current filter. */
internal class FilterItemContent(
    private val items: List<CardFilter>,
    private val model: CardsModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val f = items[index]
        // A filter equal to model.filter shows as selected; the count is asked of the model for
        // each chip on every composition.
        FilterChip(f.label, model.count(f), f == model.filter) { model.filter = f }
    }
}
