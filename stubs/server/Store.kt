package com.fendaza.anouk.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

internal val PARIS: ZoneId = ZoneId.of("Europe/Paris")

internal fun today(): LocalDate = LocalDate.now(PARIS)

/** Every id is a canonical lowercase UUID (card QR codes carry `https://<host>/cartes/<uuid>`). */
internal fun newId(): String = UUID.randomUUID().toString()

internal class Account(val email: String, val name: String, val password: String) {
    val id = newId()
}

internal class Cabinet(val name: String, val vatRegime: String) {
    val id = newId()
    var invoicesIssued = 0
}

/**
 * A removed member is kept, marked [left], so the history still names them. A member whose account
 * was deleted stays in the team without an account ([accountId] null).
 */
internal class Member(val cabinetId: String, var name: String, var email: String, var role: String, var accountId: String?) {
    val id = newId()
    var left = false
}

internal class Invitation(val cabinetId: String, val email: String, val expiresAt: Instant) {
    val id = newId()
}

internal class Patient(val cabinetId: String) {
    val id = newId()
    var firstName = ""
    var lastName = ""
    var email: String? = null
    var phone: String? = null
    val name get() = "$firstName $lastName"
}

/** [priceCents] is the price before VAT and [vat] is "exempt" or "taxable". */
internal class Offer(val cabinetId: String) {
    val id = newId()
    var name = ""
    var sessionsCount = 1
    var priceCents = 0
    var validityDays: Int? = null
    var vat = "exempt"
    var icon = ""
    var tint = ""
    var active = true
}

/**
 * A card sold from an offer: it keeps the offer's name, icon and tint and its price with VAT at the
 * time of the sale, so it outlives the offer. [memberId] is the practitioner who does the sessions,
 * [soldBy] the member who sold it.
 */
internal class Card(
    val cabinetId: String,
    offer: Offer,
    val patientId: String,
    val memberId: String,
    val soldBy: String,
    val priceCents: Int,
    val soldAt: Instant,
) {
    val id = newId()
    val offerId = offer.id
    val offerName = offer.name
    val offerIcon = offer.icon
    val offerTint = offer.tint
    val sessionsTotal = offer.sessionsCount
    val expiresAt: LocalDate? = offer.validityDays?.let { soldAt.atZone(PARIS).toLocalDate().plusDays(it.toLong()) }
    val stamps = mutableListOf<Stamp>()
    val payments = mutableListOf<Payment>()
    var invoiceNumber: String? = null

    val used get() = stamps.size
    val remaining get() = sessionsTotal - used
    val dueCents get() = priceCents - payments.sumOf { it.amountCents }

    /** What one session is worth when the balances between members are worked out. */
    val sessionValue get() = priceCents / sessionsTotal

    /** The member who collected the card's money: whoever recorded its first payment. */
    val collectorId get() = payments.firstOrNull()?.memberId

    fun status(today: LocalDate): String = when {
        remaining == 0 -> "done"
        expiresAt != null && expiresAt < today -> "expired"
        else -> "active"
    }
}

internal class Stamp(val memberId: String, val at: Instant) {
    val id = newId()
}

internal class Payment(val memberId: String, val method: String, val amountCents: Int, val at: Instant) {
    val id = newId()
}

internal class Transfer(val cabinetId: String, val fromId: String, val toId: String, val amountCents: Int, val method: String, val paidAt: LocalDate) {
    val id = newId()
    val recordedAt: Instant = Instant.now()
}

/** Everything one environment holds. Callers hold its monitor for the whole request. */
internal class Store {
    val accounts = mutableListOf<Account>()
    val sessions = mutableMapOf<String, String>() // session token -> account id
    val cabinets = mutableListOf<Cabinet>()
    val members = mutableListOf<Member>()
    val invitations = mutableListOf<Invitation>()
    val patients = mutableListOf<Patient>()
    val offers = mutableListOf<Offer>()
    val cards = mutableListOf<Card>()
    val transfers = mutableListOf<Transfer>()

    fun account(token: String?): Account? = sessions[token]?.let { id -> accounts.firstOrNull { it.id == id } }

    fun memberOf(account: Account): Member? = members.firstOrNull { it.accountId == account.id && !it.left }

    fun cabinet(id: String): Cabinet = cabinets.first { it.id == id }

    fun team(cabinetId: String): List<Member> = members.filter { it.cabinetId == cabinetId && !it.left }

    fun memberName(id: String): String = members.first { it.id == id }.name

    fun patient(id: String): Patient = patients.first { it.id == id }

    fun pendingInvitations(): List<Invitation> = Instant.now().let { now -> invitations.filter { it.expiresAt > now } }

    fun deleteCabinet(id: String) {
        cabinets.removeAll { it.id == id }
        members.removeAll { it.cabinetId == id }
        invitations.removeAll { it.cabinetId == id }
        patients.removeAll { it.cabinetId == id }
        offers.removeAll { it.cabinetId == id }
        cards.removeAll { it.cabinetId == id }
        transfers.removeAll { it.cabinetId == id }
    }

    /**
     * An offer's price with VAT, labelled with the act's nature. The typed price is before VAT;
     * VAT (20 %) only applies when the cabinet is liable to it ("assujetti") and the act is not an
     * exempt therapeutic one.
     */
    fun vat(offer: Offer): Vat {
        val exempt = offer.vat == "exempt"
        val label = if (exempt) "Soin thérapeutique" else "Hors nomenclature"
        val taxed = cabinet(offer.cabinetId).vatRegime == "assujetti" && !exempt
        return Vat(if (taxed) ((offer.priceCents * 120L + 50) / 100).toInt() else offer.priceCents, exempt, label)
    }
}

/** [exempt] tells a therapeutic act, exempt from VAT, from a non-therapeutic one. */
internal class Vat(val totalCents: Int, val exempt: Boolean, val label: String)

/** A session done on a card by someone other than its collector: the collector owes its value to that member. */
internal class Debt(val card: Card, val stamp: Stamp, val collectorId: String) {
    val cents get() = card.sessionValue
}

/** What a pair of members owe each other: the sessions behind it and the transfers between them. */
internal class PairStatement(val fromId: String, val toId: String, val lines: List<Debt>, val transfers: List<Transfer>) {
    val owedByFrom = lines.filter { it.collectorId == fromId }.sumOf { it.cents }
    val owedByTo = lines.filter { it.collectorId == toId }.sumOf { it.cents }
    val paidByFrom = transfers.filter { it.fromId == fromId }.sumOf { it.amountCents }
    val paidByTo = transfers.filter { it.fromId == toId }.sumOf { it.amountCents }

    /** Positive when [fromId] still owes [toId], negative when it is the other way round. */
    val balance = owedByFrom - owedByTo - paidByFrom + paidByTo
}

internal class Ledger(store: Store, cabinetId: String) {
    val transfers = store.transfers.filter { it.cabinetId == cabinetId }
    private val debts = store.cards.filter { it.cabinetId == cabinetId }.flatMap { card ->
        val collector = card.collectorId ?: return@flatMap emptyList()
        card.stamps.filter { it.memberId != collector }.map { Debt(card, it, collector) }
    }

    fun between(a: String, b: String): PairStatement {
        val pair = setOf(a, b)
        return PairStatement(
            a, b,
            debts.filter { setOf(it.collectorId, it.stamp.memberId) == pair },
            transfers.filter { setOf(it.fromId, it.toId) == pair },
        )
    }

    /** Every pair with something owed, turned so that its balance is positive, largest first. */
    fun balances(): List<PairStatement> {
        val pairs = debts.map { listOf(it.collectorId, it.stamp.memberId) } + transfers.map { listOf(it.fromId, it.toId) }
        return pairs.map { it.sorted() }.distinct()
            .map { (a, b) -> between(a, b) }
            .filter { it.balance != 0 }
            .map { if (it.balance > 0) it else between(it.toId, it.fromId) }
            .sortedByDescending { it.balance }
    }
}
