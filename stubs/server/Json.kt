/*
 * Turns the in-memory Store records into the JSON objects the stub server sends, and reads typed
 * fields back out of request bodies; the readers give null when a key is missing or holds the
 * wrong kind of value. obj and json do all the encoding. Each Store extension looks up member
 * names, patients, today's date in Paris and VAT through the Store it is called on. It then adds
 * derived fields: a card's status, days left and French status line; a card's journal of sale,
 * payments and sessions, newest first; and each pair's balance with its sessions and transfers,
 * newest first.
 */
package com.fendaza.anouk.stub

import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A JSON object. A null value leaves its key out (the app reads a missing key as null); pass
 * JsonNull to send an explicit null. Instants and dates are written ISO-8601 (instants in UTC with Z).
 */
internal fun obj(vararg fields: Pair<String, Any?>): JsonObject =
    JsonObject(fields.filter { it.second != null }.associate { (key, value) -> key to json(value) })

private fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Instant, is LocalDate -> JsonPrimitive(value.toString())
    is List<*> -> JsonArray(value.map(::json))
    else -> error("No JSON form for ${value::class}")
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

private val euros = NumberFormat.getCurrencyInstance(Locale.FRANCE)
private val longDate = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)

/** "1 234,50 €", formatted like the app's Money. */
internal fun money(cents: Int): String = synchronized(euros) { euros.format(BigDecimal(cents).movePointLeft(2)) }

internal fun Store.cardJson(card: Card): JsonObject {
    val today = today()
    val status = card.status(today)
    val patient = patient(card.patientId)
    val last = card.stamps.lastOrNull()
    return obj(
        "id" to card.id,
        "offerName" to card.offerName,
        // A deleted offer leaves its cards without a link to it.
        "offerId" to card.offerId.takeIf { id -> offers.any { it.id == id } },
        "offerIcon" to card.offerIcon,
        "offerTint" to card.offerTint,
        "patientId" to patient.id,
        "patientName" to patient.name,
        "patientFirstName" to patient.firstName,
        "patientLastName" to patient.lastName,
        "memberName" to memberName(card.memberId),
        "sessionsTotal" to card.sessionsTotal,
        "used" to card.used,
        "remaining" to card.remaining,
        "status" to status,
        "cancelled" to false,
        "expiresAt" to card.expiresAt,
        "daysLeft" to card.expiresAt?.takeIf { status == "active" }?.let { ChronoUnit.DAYS.between(today, it).toInt() },
        "priceCents" to card.priceCents,
        "dueCents" to card.dueCents,
        "needsRenewal" to (status == "active" && card.remaining <= 1),
        "hint" to hint(card, status),
        "lastSessionAt" to last?.at,
        "lastSessionBy" to last?.let { memberName(it.memberId) },
    )
}

/** The card's status line: "2 séances restantes · expire le 14 mars 2027", "Terminée", "Expirée le 3 mai 2026". */
private fun hint(card: Card, status: String): String {
    val expiry = card.expiresAt?.format(longDate)
    return when (status) {
        "done" -> "Terminée"
        "expired" -> "Expirée le $expiry"
        else -> listOfNotNull(
            if (card.remaining == 1) "1 séance restante" else "${card.remaining} séances restantes",
            expiry?.let { "expire le $it" },
        ).joinToString(" · ")
    }
}

/** The card's journal, newest first: the sale, each payment and each session. */
internal fun Store.timeline(card: Card): List<JsonObject> {
    val events = buildList {
        add(card.soldAt to obj("key" to "credit-${card.id}", "at" to card.soldAt, "kind" to "credit",
            "title" to "Carte vendue · ${money(card.priceCents)}", "memberName" to memberName(card.soldBy)))
        card.payments.forEach {
            add(it.at to obj("key" to "payment-${it.id}", "at" to it.at, "kind" to "payment",
                "title" to "Paiement de ${money(it.amountCents)} · ${PAYMENT_METHODS[it.method]}", "memberName" to memberName(it.memberId)))
        }
        card.stamps.forEachIndexed { index, stamp ->
            add(stamp.at to obj("key" to "session-${stamp.id}", "at" to stamp.at, "kind" to "session",
                "title" to "Séance ${index + 1}", "memberName" to memberName(stamp.memberId)))
        }
    }
    // Sorted oldest first (stable, so a sale and its payment at the same instant keep their order), then reversed.
    return events.sortedBy { it.first }.asReversed().map { it.second }
}

internal fun Store.offerJson(offer: Offer): JsonObject {
    val vat = vat(offer)
    return obj(
        "id" to offer.id,
        "name" to offer.name,
        "sessionsCount" to offer.sessionsCount,
        "priceCents" to offer.priceCents,
        "totalCents" to vat.totalCents,
        "vatExempt" to vat.exempt,
        "vatLabel" to vat.label,
        "validityDays" to offer.validityDays,
        "icon" to offer.icon,
        "tint" to offer.tint,
        "active" to offer.active,
        "cardsSold" to cards.count { it.offerId == offer.id },
    )
}

internal fun Store.patientJson(patient: Patient): JsonObject = obj(
    "id" to patient.id,
    "name" to patient.name,
    "firstName" to patient.firstName,
    "lastName" to patient.lastName,
    "email" to (patient.email ?: JsonNull),
    "phone" to (patient.phone ?: JsonNull),
    "activeCards" to cards.count { it.patientId == patient.id && it.status(today()) == "active" },
)

internal fun Store.transferJson(transfer: Transfer): JsonObject = obj(
    "id" to transfer.id,
    "fromId" to transfer.fromId,
    "toId" to transfer.toId,
    "fromName" to memberName(transfer.fromId),
    "toName" to memberName(transfer.toId),
    "amountCents" to transfer.amountCents,
    "method" to transfer.method,
    "paidAt" to transfer.paidAt,
)

internal fun Store.balanceJson(pair: PairStatement): JsonObject = obj(
    "fromId" to pair.fromId,
    "toId" to pair.toId,
    "fromName" to memberName(pair.fromId),
    "toName" to memberName(pair.toId),
    "balanceCents" to pair.balance,
    "sessionsCount" to pair.lines.size,
)

internal fun Store.pairJson(pair: PairStatement): JsonObject = obj(
    "fromId" to pair.fromId,
    "toId" to pair.toId,
    "fromName" to memberName(pair.fromId),
    "toName" to memberName(pair.toId),
    "balanceCents" to pair.balance,
    "owedByFromCents" to pair.owedByFrom,
    "owedByToCents" to pair.owedByTo,
    "paidByFromCents" to pair.paidByFrom,
    "paidByToCents" to pair.paidByTo,
    "lines" to pair.lines.sortedByDescending { it.stamp.at }.map {
        obj(
            "packageId" to it.card.id,
            "doneAt" to it.stamp.at,
            "cents" to it.cents,
            "patientName" to patient(it.card.patientId).name,
            "offerName" to it.card.offerName,
            "doneByName" to memberName(it.stamp.memberId),
            "collectedByName" to memberName(it.collectorId),
        )
    },
    "transfers" to newestFirst(pair.transfers).map { transferJson(it) },
)

internal fun newestFirst(transfers: List<Transfer>): List<Transfer> =
    transfers.sortedWith(compareByDescending<Transfer> { it.paidAt }.thenByDescending { it.recordedAt })
