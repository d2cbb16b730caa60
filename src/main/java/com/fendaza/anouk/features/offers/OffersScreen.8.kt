package com.fendaza.anouk.features.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.Money
import com.fendaza.anouk.core.Offer
import com.fendaza.anouk.ui.ErrorBanner
import com.fendaza.anouk.ui.FormChoiceRow
import com.fendaza.anouk.ui.FormDivider
import com.fendaza.anouk.ui.FormField
import com.fendaza.anouk.ui.FormSection
import com.fendaza.anouk.ui.Tint

// Content of the offer form sheet: display, colour, pictogram, session count, validity,
// price, nature of the act and the current error, if any.
@Composable
private fun ColumnScope.OfferFormSheet(
    offer: Offer?,
    tint: Tint,
    picto: MutableState<String>,
    pictoDetail: MutableState<String?>,
    color: MutableState<String>,
    sessions: MutableState<String>,
    validity: MutableState<String>,
    price: MutableState<String>,
    therapeutic: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // — Display —
    FormSection {
        TintSectionView(tint, picto, pictoDetail)
    }

    // — Colour —
    FormSection(header = "Couleur") {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // The colour is stored by tint name. If color.value matches no entry in Tint.names, no
            // swatch shows as selected.
            for (name in Tint.names) {
                val t = Tint.named(name)
                val selected = color.value == name
                // Unselected swatches get a zero-width transparent border, so only the selected
                // one shows a ring in its deep shade.
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(t.base)
                        .border(
                            width = if (selected) 3.dp else 0.dp,
                            color = if (selected) t.deep else Color.Transparent,
                            shape = CircleShape,
                        )
                        .clickable { color.value = name },
                )
            }
        }
    }

    // — Pictogram —
    FormSection(header = "Picto") {
        PictoSectionView(tint, picto)
    }

    // — Sessions and validity —
    FormSection(footer = "Validité vide : sans échéance.") {
        // Sessions and validity are kept as typed text. KeyboardType.Number only picks the
        // keyboard and does not filter what is entered.
        FormField(
            label = "Séances",
            value = sessions.value,
            placeholder = "10",
            onValueChange = { sessions.value = it },
            keyboard = KeyboardType.Number,
        )
        FormDivider()
        FormField(
            label = "Validité (jours)",
            value = validity.value,
            placeholder = "Sans échéance",
            onValueChange = { validity.value = it },
            keyboard = KeyboardType.Number,
        )
    }

    // — Price —
    FormSection(
        footer = if (offer != null) {
            "Prix payé par le patient aujourd'hui : ${Money.format(offer.totalCents)} TTC. " +
                "Les cartes déjà vendues gardent leur prix."
        } else {
            "Le prix payé par le patient dépend du régime de TVA du cabinet : " +
                "il s'affiche une fois l'offre créée."
        },
    ) {
        // The field takes the price before tax. The footer's TTC amount comes from the saved
        // offer's totalCents, so it does not follow edits to this field.
        FormField(
            label = "Prix HT (€)",
            value = price.value,
            placeholder = "140,00",
            onValueChange = { price.value = it },
            keyboard = KeyboardType.Decimal,
        )
    }

    // — Nature of the act —
    FormSection(header = "Nature de l'acte") {
        // Nature is one Boolean: "Hors nomenclature" is shown selected whenever therapeutic is
        // false, so exactly one of the two rows is always selected.
        val outOfNomenclature = !therapeutic.value
        FormChoiceRow("Hors nomenclature", outOfNomenclature) {
            therapeutic.value = false
        }
        FormDivider()
        FormChoiceRow("Soin thérapeutique", therapeutic.value) {
            therapeutic.value = true
        }
    }

    // The banner appears only while error holds text. Setting it to null hides it.
    error.value?.let { ErrorBanner(text = it) }
}

@Composable
private fun TintSectionView(
    tint: Tint,
    picto: MutableState<String>,
    pictoDetail: MutableState<String?>,
) {
    // Only current values are passed, so this section cannot write back to picto or pictoDetail.
    com.fendaza.anouk.ui.PictoSection(
        tint = tint,
        picto = picto.value,
        pictoDetail = pictoDetail.value,
    )
}

@Composable
private fun PictoSectionView(
    tint: Tint,
    picto: MutableState<String>,
) {
    // Both tiles use the tint passed in, not color, so a swatch tap reaches them only if the
    // caller recomputes tint.
    Box(
        Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        com.fendaza.anouk.ui.PictoTile(
            picto = picto.value,
            tint = tint,
            active = true,
            size = 54.dp,
        )
    }
    // Picking writes picto.value, so the preview tile above redraws with the new pictogram.
    com.fendaza.anouk.ui.PictogramPickerRow(
        selected = picto.value,
        tint = tint,
        onSelect = { picto.value = it },
    )
}
