package com.fendaza.anouk.features.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.OfferDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.features.cards.CardRow
import com.fendaza.anouk.features.cards.CardsModel
import com.fendaza.anouk.ui.Anouk
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.FormDivider
import com.fendaza.anouk.ui.FormSection
import com.fendaza.anouk.ui.LabeledRow
import com.fendaza.anouk.ui.Pressable
import com.fendaza.anouk.ui.Refreshable
import com.fendaza.anouk.ui.SkeuoMedallion
import com.fendaza.anouk.ui.getPalette
import com.fendaza.anouk.ui.getSymbol

// Body of the offer detail content: the header, the sale figures and the list
// of sold cards.
@Composable
private fun offerDetailBody(
    session: Session,
    offerId: String,
    holder: MutableState<OfferDetail?>,
    loading: MutableState<Boolean>,
    errorState: MutableState<String?>,
    model: CardsModel,
) {
    // Nothing is drawn until a detail has been loaded into the holder. The loading and error
    // states alone never show this body.
    val detail = holder.value ?: return
    val offer = detail.offer

    // Tirer pour rafraîchir.
    val refresh = remember(session, offerId) { refreshOffer(session, offerId, holder, loading) }

    Refreshable(onRefresh = refresh, modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // En-tête : médaillon + nom, résumé, statut
            Row(
                modifier = Modifier.padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                SkeuoMedallion(symbol = getSymbol(offer), palette = getPalette(offer), size = 56.dp)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(offer.name, style = AnoukType.title(22), color = Anouk.colors.ink)
                    Text(offer.summary, style = AnoukType.body(15), color = Anouk.colors.secondary)
                    // An inactive offer is marked as archived with a faint ink background. An
                    // active one uses the ciel color.
                    val archived = !offer.active
                    Text(
                        text = if (archived) "ARCHIVÉE" else "EN VENTE",
                        style = AnoukType.caps(10, tracking = 0.6.sp),
                        color = Anouk.colors.ink,
                        modifier = Modifier
                            .background(
                                if (archived) Anouk.colors.ink.copy(alpha = 0.08f) else Anouk.colors.ciel,
                                CircleShape,
                            )
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                    )
                }
            }

            // Erreur éventuelle.
            errorState.value?.let { ErrorBanner(it) }

            // Chiffres des ventes : une seule ligne « Prix » quand HT et TTC
            // coïncident, sinon « Prix TTC » puis « Prix HT ».
            FormSection {
                // The label depends on the same test as the block below. With totalCents 1200 and
                // priceCents 1000 it reads "Prix TTC" and a "Prix HT" row follows. With 1000 and
                // 1000 only a single "Prix" row is shown.
                LabeledRow(
                    label = if (offer.totalCents == offer.priceCents) "Prix" else "Prix TTC",
                    value = Money.format(offer.totalCents),
                )
                if (offer.totalCents != offer.priceCents) {
                    FormDivider()
                    LabeledRow(label = "Prix HT", value = Money.format(offer.priceCents))
                }
                FormDivider()
                LabeledRow(label = "Nature de l'acte", value = offer.vatLabel)
                FormDivider()
                // The count comes from the same list drawn below, so it always matches the number
                // of card rows.
                LabeledRow(label = "Cartes vendues", value = "${detail.cards.size}")
                FormDivider()
                LabeledRow(label = "Chiffre d'affaires", value = Money.format(detail.revenueCents))
            }

            // Cartes vendues avec cette offre
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "CARTES VENDUES",
                    style = AnoukType.caps(12, tracking = 0.4.sp),
                    color = Anouk.colors.secondary,
                    modifier = Modifier.padding(start = 16.dp),
                )
                // An empty list shows this placeholder, and the loop below then adds no rows.
                if (detail.cards.isEmpty()) {
                    Text(
                        "Aucune carte vendue pour l'instant.",
                        style = AnoukType.body(15),
                        color = Anouk.colors.secondary,
                        modifier = Modifier.padding(start = 16.dp),
                    )
                }
                for (card in detail.cards) {
                    // Keyed on model and card, so each row keeps the same click lambda across
                    // recompositions. A different card value gets a fresh lambda.
                    val onClick = remember(model, card) { { onCardClick(model, card) } }
                    Pressable(onClick = onClick) { CardRow(card) }
                }
            }
            // Arrangement.spacedBy adds 18dp before this spacer. That leaves 30dp under the last
            // block, plus the 8dp bottom padding.
            Spacer(Modifier.height(12.dp))
        }
    }
}
