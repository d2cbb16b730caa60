/*
 * Plain unit tests, without Robolectric, for card-link parsing, amounts in cents both parsed and
 * formatted, and day labels.
 */
package com.fendaza.anouk.core

import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The plain rules the features rest on: scanned links, money and days. */
class RulesTest {
    private val id = "3F2504E0-4F89-11D3-9A0C-0305E82C3301"

    @Test fun cardLinkAcceptsOnlyThisEnvironmentsCards() {
        val env = AppEnvironment.Production
        // Surrounding spaces are trimmed, and the id comes back lowercased.
        assertEquals(CardLink.Result.Found(id.lowercase()), CardLink.cardId(" https://app.cabinet-demo.example/cartes/$id ", env))
        // A card link for the other environment is told apart from a link that is not a card at
        // all.
        assertEquals(CardLink.Result.Refused(CardLinkError.OtherEnvironment), CardLink.cardId("https://test.cabinet-demo.example/cartes/$id", env))
        // Each of these is refused as NotAnouk: the wrong scheme, a foreign host, the wrong path
        // word, a short id, an extra segment, plain text.
        listOf(
            "http://app.cabinet-demo.example/cartes/$id",
            "https://elsewhere.example/cartes/$id",
            "https://app.cabinet-demo.example/carte/$id",
            "https://app.cabinet-demo.example/cartes/3f2504e0-4f89-11d3-9a0c-30",
            "https://app.cabinet-demo.example/cartes/$id/x",
            "pas un lien",
        ).forEach { assertEquals(it, CardLink.Result.Refused(CardLinkError.NotAnouk), CardLink.cardId(it, env)) }
    }

    @Test fun moneyParsesTypedAmounts() {
        assertEquals(2335, Money.parse("23,35"))
        assertEquals(2335, Money.parse(" 23.35 € "))
        // Amounts are in cents, and a third decimal rounds to the cent: 23,355 gives 2336.
        assertEquals(2336, Money.parse("23,355"))
        // A space groups thousands; with "1.234,50" below, a dot before the comma makes the input
        // refused.
        assertEquals(123450, Money.parse("1 234,50"))
        // Zero, the sub-cent "0,004", negatives, exponents and words all give null.
        listOf("", "0", "0,004", "-5", "1.234,50", "1e3", "douze").forEach { assertNull(it, Money.parse(it)) }
        assertEquals("23,05", Money.input(2305))
        // Formatting groups thousands with a narrow no-break space and puts a no-break space
        // before the euro sign.
        assertEquals("1\u202f234,50\u00a0€", Money.format(123450))
    }

    @Test fun daysFallBackWhenUnreadable() {
        assertEquals("29 juin 2026", DayFormat.longLabel("2026-06-29"))
        // longLabel needs an ISO yyyy-MM-dd day and gives null otherwise, while label falls back
        // to the raw text.
        assertNull(DayFormat.longLabel("29/06/2026"))
        assertEquals("29/06/2026", DayFormat.label("29/06/2026"))
        assertEquals("2026-06-29", DayFormat.string(LocalDate.of(2026, 6, 29)))
        assertEquals("29 juin", DayFormat.dayMonth(Instant.parse("2026-06-29T10:00:00Z")))
    }
}
