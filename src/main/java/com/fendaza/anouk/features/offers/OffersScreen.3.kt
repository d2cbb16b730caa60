package com.fendaza.anouk.features.offers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.features.Navigator
import com.fendaza.anouk.features.Route
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.TintIcon
import com.fendaza.anouk.ui.palette
import com.fendaza.anouk.ui.symbol
import com.fendaza.anouk.ui.tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun offerTapped(navigator: Navigator, offer: Offer) {
    Haptics.tap()
    navigator.push(Route.OfferDetail(offer.id))
}

// The launched reload reads its input from the states, not from the passed text.
private fun onQueryChanged(
    scope: CoroutineScope,
    session: Session,
    offers: SnapshotStateList<Offer>,
    searchText: MutableState<String>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    query: String,
) {
    scope.launch {
        loading.value = true
        failed.value = false
        // The old results are dropped before search is called, and the list is refilled only once
        // search returns.
        offers.clear()
        offers.addAll(session.offerBook.search(searchText.value))
        loading.value = false
    }
}

@Composable
private fun OfferRow(offer: Offer) {
    val colors = Anouk.colors
    // Inactive offers are dimmed in three places: the tile surface at 0.62 alpha, the icon, and
    // the name at 0.55 alpha. The summary, price and sales count keep full colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tile(colors.surface.copy(alpha = if (offer.active) 1f else 0.62f), 20.dp, null)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TintIcon(
            symbol = offer.symbol,
            palette = offer.palette,
            dimmed = !offer.active,
        )
        // The weighted column takes whatever width is left, so the price column keeps its natural
        // width at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                offer.name,
                color = colors.ink.copy(alpha = if (offer.active) 1f else 0.55f),
                style = AnoukType.body(17, FontWeight.SemiBold),
            )
            Text(offer.summary, color = colors.secondary, style = AnoukType.body(14))
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(Money.format(offer.totalCents), color = colors.ink, style = AnoukType.title(17))
            // Only a count above one takes the plural, so 0 and 1 read "0 vente" and "1 vente",
            // while 3 reads "3 ventes".
            val sales = if (offer.cardsSold > 1) "ventes" else "vente"
            Text(
                "${offer.cardsSold} $sales",
                color = colors.secondary,
                style = AnoukType.body(12, FontWeight.SemiBold),
            )
        }
    }
}
