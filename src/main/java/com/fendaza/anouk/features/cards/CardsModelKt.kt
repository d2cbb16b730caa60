@file:JvmName("CardsModelKt")

package com.fendaza.anouk.features.cards

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.text.Collator
import java.text.Normalizer
import java.util.Comparator
import java.util.Locale

/** Collation française, casse ignorée. */
private val collator: Collator = Collator.getInstance(Locale.FRENCH).apply {
    // SECONDARY makes accents count but not case: "rene" equals "Rene", yet sorts apart from
    // "René".
    strength = Collator.SECONDARY
}

val FrenchOrder: Comparator<String> =
    Comparator { a, b -> collator.compare(a, b) }

/** Le modèle des cartes, fourni d'en haut. */
val LocalCards: ProvidableCompositionLocal<CardsModel> = staticCompositionLocalOf<CardsModel> { error("Pas de cartes") }

/** On plie la casse et les accents pour chercher. "réné" trouve "Rene". */
fun fold(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD)
    .replace("\\p{Mn}+".toRegex(), "")
    .lowercase(Locale.FRENCH)
