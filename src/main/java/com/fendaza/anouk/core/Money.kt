package com.fendaza.anouk.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

// Argent entier en centimes. Affichage "18,50 €" (fr-FR). Pas de décimales flottantes.
object Money {
    private val formatter = NumberFormat.getCurrencyInstance(Locale.FRANCE).apply {
        currency = Currency.getInstance("EUR")
    }

    /**
     * NumberFormat is not thread-safe, so the shared instance is locked.
     */
    fun format(cents: Int): String =
        synchronized(formatter) {
            formatter.format(BigDecimal(cents).movePointLeft(2))
        }

    // Champ de saisie montant : 23,35 -> 2335 (centimes). Accepte virgule/point/espaces/€.
    // null si vide ou invalide ; les montants nuls/négatifs sont refusés.
    fun parse(text: String): Int? {
        val normalized = text.filterNot { it.isWhitespace() || it == '\u202F' || it == '\u00A0' || it == '€' }
            .replace(',', '.')
        if (normalized.isEmpty()) return null
        // Signs and exponents are rejected here, so negative amounts never reach BigDecimal.
        if (!normalized.all { it.isDigit() || it == '.' }) return null
        // Dot grouping such as "1.234,50" becomes two dots and fails.
        if (normalized.count { it == '.' } > 1) return null
        val value = normalized.toBigDecimalOrNull() ?: return null
        // Extra decimals round half up: "23,355" gives 2336, and "0,004" rounds to 0 and is
        // refused, as is an amount past Int's range.
        val minor = runCatching { value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact() }
            .getOrNull() ?: return null
        return if (minor > 0) minor else null
    }

    // Valeur pré-remplie du champ de saisie : 2335 -> "23,35".
    fun input(cents: Int): String = "%d,%02d".format(cents / 100, cents % 100)
}
