/*
 * Turns ISO date strings and instants into French display text through fixed formatter patterns
 * held by one singleton. String input goes through day(), which turns parse failures into null.
 * Instant formatters use the device zone, while todayInParis pins the calendar day to Paris.
 */
package com.fendaza.anouk.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object DayFormat {
    private val french = Locale.FRENCH
    private val short = DateTimeFormatter.ofPattern("d MMM yyyy", french)
    private val long = DateTimeFormatter.ofPattern("d MMMM yyyy", french)
    private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", french)
    private val dayMonthShort = DateTimeFormatter.ofPattern("d MMM", french)
    private val dateTime = DateTimeFormatter.ofPattern("d MMM 'à' HH:mm", french)

    private val paris: ZoneId = ZoneId.of("Europe/Paris")

    /**
     * Expects ISO yyyy-MM-dd text; any other shape, such as "2026/06/29", yields null instead of
     * throwing.
     */
    private fun day(value: String): LocalDate? =
        runCatching { LocalDate.parse(value) }.getOrNull()

    /** Affichage court : "29 juin 2026". Repli : brut. */
    fun label(day: String): String = day(day)?.format(short) ?: day

    /**
     * Unlike label, returns null rather than the raw text when parsing fails.
     */
    fun longLabel(day: String): String? = day(day)?.format(long)

    fun string(date: LocalDate): String = date.toString()

    /** Aujourd'hui à Paris — jamais `LocalDate.now()` (fuseau du téléphone). */
    fun todayInParis(): LocalDate = LocalDate.now(paris)

    /** Date + heure, ex. "9 juin à 14:32". */
    fun dateTime(at: Instant): String =
        at.atZone(ZoneId.systemDefault()).format(dateTime)

    /** Jour + mois en français : "29 juin". */
    fun dayMonth(at: Instant): String =
        at.atZone(ZoneId.systemDefault()).format(dayMonth)

    /**
     * Like dayMonth, but with the abbreviated month pattern; it uses the device zone, not Paris.
     */
    fun dayMonthShort(at: Instant): String =
        at.atZone(ZoneId.systemDefault()).format(dayMonthShort)
}
