package com.fendaza.anouk.stub

import java.text.Collator
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** The unpaid tier: how many active cards a cabinet may have before a sale is refused. */
internal const val FREE_TIER_LIMIT = 3
private const val FREE_TIER_NAME = "Découverte"

internal val PAYMENT_METHODS = linkedMapOf("card" to "Carte bancaire", "cash" to "Espèces", "check" to "Chèque", "transfer" to "Virement")

/** The sale method that records no payment: the card is then due in full. */
private const val LATER = "later"
private val TRANSFER_METHODS = listOf("transfer", "cash", "check")
private val PERIODS = linkedMapOf("semaine" to "Semaine", "mois" to "Mois", "annee" to "Année")
private val ROLES = listOf("owner", "practitioner")
private const val INVITATION_DAYS = 14L

/** One call to /api/mobile/v1, made by the account behind the session cookie. */
internal class Api(private val store: Store, private val request: Request) {
    private val body get() = request.body
    private val account = store.account(request.sessionToken) ?: refuse(401, "Session expirée.")

    // Everything but POST /cabinet, GET /account and DELETE /account needs the caller's cabinet.
    private val member by lazy { store.memberOf(account) ?: refuse(403, "Ce compte n'a pas encore de cabinet.", "no_cabinet") }
    private val cabinet by lazy { store.cabinet(member.cabinetId) }
    private val isOwner get() = member.role == "owner"

    fun handle(): Reply {
        val path = request.path.removePrefix("/api/mobile/v1/").trimEnd('/').split('/')
        fun on(method: String, vararg pattern: String) = request.method == method && path.size == pattern.size &&
            pattern.indices.all { pattern[it] == "*" || pattern[it] == path[it] }
        val answer = when {
            on("GET", "me") -> me()
            on("POST", "cabinet") -> createCabinet()
            on("GET", "account") -> accountStatus()
            on("DELETE", "account") -> deleteAccount()
            on("GET", "cards") -> obj("cards" to cabinetCards().asReversed().map { store.cardJson(it) })
            on("POST", "cards") -> sell()
            on("GET", "cards", "*") -> cardDetail(findCard(path[1]))
            on("POST", "cards", "*", "sessions") -> stamp(findCard(path[1]))
            on("DELETE", "cards", "*", "sessions", "last") -> unstamp(findCard(path[1]))
            on("POST", "cards", "*", "payments") -> pay(findCard(path[1]))
            on("GET", "sell") -> sellOptions()
            on("GET", "patients") -> obj("patients" to sortedPatients().map { store.patientJson(it) })
            on("POST", "patients") -> obj("id" to savePatient(body).id)
            on("GET", "patients", "*") -> patientDetail(findPatient(path[1]))
            on("PATCH", "patients", "*") -> obj("message" to "Patient enregistré.", "patient" to store.patientJson(savePatient(body, findPatient(path[1]))))
            on("GET", "offers") -> obj("offers" to cabinetOffers().sortedBy { !it.active }.map { store.offerJson(it) }, "canEdit" to isOwner)
            on("POST", "offers") -> createOffer()
            on("GET", "offers", "*") -> offerDetail(findOffer(path[1]))
            on("PATCH", "offers", "*") -> updateOffer(findOffer(path[1]))
            on("DELETE", "offers", "*") -> deleteOffer(findOffer(path[1]))
            on("GET", "dashboard") -> dashboard()
            on("GET", "team") -> team()
            on("POST", "team", "invitations") -> invitationJson(invite())
            on("POST", "team") -> obj("message" to "Invitation créée.", "url" to invitationUrl(invite()))
            on("DELETE", "team", "invitations", "*") -> revokeInvitation(path[2])
            on("PATCH", "team", "members", "*") -> updateMember(findMember(path[2]))
            on("DELETE", "team", "members", "*") -> removeMember(findMember(path[2]))
            on("GET", "transfers") -> transfers()
            on("GET", "transfers", "*", "*") -> pair(path[1], path[2])
            on("POST", "transfers") -> createTransfer()
            on("DELETE", "transfers", "*") -> deleteTransfer(path[1])
            else -> refuse(404, "Introuvable.")
        }
        return Reply(200, answer)
    }

    // --- Account and cabinet ---

    private fun me(): JsonObject {
        val active = activeCards()
        return obj(
            "apiVersion" to 1,
            "user" to obj("name" to account.name, "email" to account.email),
            "member" to obj("id" to member.id, "name" to member.name, "role" to member.role),
            "cabinet" to obj("id" to cabinet.id, "name" to cabinet.name),
            "canSell" to (active < FREE_TIER_LIMIT),
            "plan" to obj("name" to FREE_TIER_NAME, "limit" to FREE_TIER_LIMIT, "activeCards" to active),
        )
    }

    private fun createCabinet(): JsonObject {
        if (store.memberOf(account) != null) refuse(409, "Ce compte a déjà un cabinet.")
        val name = body.str("name").orEmpty().trim()
        val regime = body.str("vatRegime")
        if (name.isEmpty()) refuse(400, "Le nom du cabinet est requis.")
        if (regime != "franchise" && regime != "assujetti") refuse(400, "Régime de TVA inconnu.")
        val created = Cabinet(name, regime).also { store.cabinets += it }
        store.members += Member(created.id, account.name, account.email, "owner", account.id)
        return obj("created" to true)
    }

    private fun accountStatus(): JsonObject {
        val blocker = deletionBlocker()
        return obj("canDelete" to (blocker == null), "blocker" to (blocker ?: JsonNull))
    }

    /** An owner can't leave a team behind: the others must go, or another must become owner, first. */
    private fun deletionBlocker(): String? {
        val self = store.memberOf(account) ?: return null
        if (self.role != "owner" || store.team(self.cabinetId).none { it !== self }) return null
        return "Tu es titulaire d'un cabinet qui compte d'autres membres. Retire-les ou confie le rôle de titulaire à quelqu'un d'autre avant de supprimer ton compte."
    }

    private fun deleteAccount(): JsonObject {
        if (body.str("password") != account.password) refuse(403, "Mot de passe incorrect.")
        deletionBlocker()?.let { refuse(409, it) }
        store.memberOf(account)?.let { self ->
            if (store.team(self.cabinetId).size == 1) store.deleteCabinet(self.cabinetId) else self.accountId = null
        }
        store.accounts.remove(account)
        store.sessions.values.removeAll { it == account.id }
        return obj("deleted" to true)
    }

    // --- Cards ---

    private fun cabinetCards() = store.cards.filter { it.cabinetId == cabinet.id }

    private fun activeCards() = today().let { today -> cabinetCards().count { it.status(today) == "active" } }

    private fun findCard(id: String) = cabinetCards().firstOrNull { it.id == id } ?: refuse(404, "Carte introuvable.")

    private fun cardReply(card: Card, message: String) = obj("message" to message, "card" to store.cardJson(card))

    private fun cardDetail(card: Card) = obj(
        "card" to store.cardJson(card),
        "sessions" to card.stamps.asReversed().map { obj("id" to it.id, "doneAt" to it.at, "memberName" to store.memberName(it.memberId)) },
        "timeline" to store.timeline(card),
        "invoiceNumber" to card.invoiceNumber,
    )

    private fun sellOptions(): JsonObject {
        request.query["patientId"]?.takeIf { it.isNotEmpty() }?.let { findPatient(it) }
        return obj(
            "canSell" to (activeCards() < FREE_TIER_LIMIT),
            "offers" to cabinetOffers().filter { it.active }.map {
                obj("id" to it.id, "name" to it.name, "sessionsCount" to it.sessionsCount, "totalCents" to store.vat(it).totalCents,
                    "validityDays" to it.validityDays, "icon" to it.icon, "tint" to it.tint, "cardsSold" to store.cards.count { c -> c.offerId == it.id })
            },
            "patients" to sortedPatients().map { obj("id" to it.id, "name" to it.name) },
            "members" to store.team(cabinet.id).map { obj("id" to it.id, "name" to it.name) },
            "currentMemberId" to member.id,
            "methods" to (PAYMENT_METHODS + (LATER to "Plus tard")).map { (id, label) -> obj("id" to id, "label" to label) },
        )
    }

    private fun sell(): JsonObject {
        if (activeCards() >= FREE_TIER_LIMIT) {
            refuse(403, "Le palier $FREE_TIER_NAME permet $FREE_TIER_LIMIT cartes actives. Passe à un palier supérieur pour vendre d'autres cartes.")
        }
        val offer = cabinetOffers().firstOrNull { it.id == body.str("offerId") && it.active } ?: refuse(404, "Offre introuvable.")
        val practitioner = store.team(cabinet.id).firstOrNull { it.id == body.str("memberId") } ?: refuse(404, "Praticien introuvable.")
        val method = body.str("method")?.takeIf { it == LATER || it in PAYMENT_METHODS } ?: refuse(400, "Moyen de paiement inconnu.")
        val newPatient = body["newPatient"] as? JsonObject
        val patient = if (newPatient != null) savePatient(newPatient) else findPatient(body.str("patientId").orEmpty())

        val now = Instant.now()
        val card = Card(cabinet.id, offer, patient.id, practitioner.id, member.id, store.vat(offer).totalCents, now)
        store.cards += card
        if (method != LATER && card.priceCents > 0) card.payments += Payment(member.id, method, card.priceCents, now)
        settle(card)
        return cardReply(card, "Carte vendue.")
    }

    private fun stamp(card: Card): JsonObject {
        if (card.remaining == 0) refuse(409, "Toutes les séances de cette carte sont faites.")
        card.stamps += Stamp(member.id, Instant.now())
        return cardReply(card, "Séance enregistrée.")
    }

    private fun unstamp(card: Card): JsonObject {
        if (card.stamps.isEmpty()) refuse(409, "Aucune séance à annuler sur cette carte.")
        card.stamps.removeAt(card.stamps.lastIndex)
        return cardReply(card, "Dernière séance annulée.")
    }

    private fun pay(card: Card): JsonObject {
        val method = body.str("method")?.takeIf { it in PAYMENT_METHODS } ?: refuse(400, "Moyen de paiement inconnu.")
        val amount = body.int("amountCents") ?: 0
        when {
            amount <= 0 -> refuse(400, "Le montant doit être supérieur à zéro.")
            amount > card.dueCents -> refuse(400, "Le montant dépasse le reste à encaisser (${money(card.dueCents)}).")
        }
        card.payments += Payment(member.id, method, amount, Instant.now())
        settle(card)
        return cardReply(card, "Paiement enregistré.")
    }

    /** A card gets the cabinet's next invoice number once it is fully paid. */
    private fun settle(card: Card) {
        if (card.invoiceNumber != null || card.dueCents > 0) return
        cabinet.invoicesIssued++
        card.invoiceNumber = "F-%04d".format(cabinet.invoicesIssued)
    }

    // --- Patients ---

    private fun sortedPatients(): List<Patient> {
        val collator = Collator.getInstance(Locale.FRENCH)
        return store.patients.filter { it.cabinetId == cabinet.id }
            .sortedWith(compareBy(collator) { p: Patient -> p.lastName }.thenBy(collator) { it.firstName })
    }

    private fun findPatient(id: String) =
        store.patients.firstOrNull { it.id == id && it.cabinetId == cabinet.id } ?: refuse(404, "Patient introuvable.")

    private fun patientDetail(patient: Patient): JsonObject {
        val today = today()
        val cards = cabinetCards().filter { it.patientId == patient.id }.asReversed().sortedBy { it.status(today) != "active" }
        return obj("patient" to store.patientJson(patient), "cards" to cards.map { store.cardJson(it) })
    }

    /** Creates a patient from a PatientInput, or updates [patient] with it. Blank email or phone is kept as null. */
    private fun savePatient(input: JsonObject, patient: Patient? = null): Patient {
        val first = input.str("firstName").orEmpty().trim()
        val last = input.str("lastName").orEmpty().trim()
        if (first.isEmpty() || last.isEmpty()) refuse(400, "Le prénom et le nom sont requis.")
        return (patient ?: Patient(cabinet.id).also { store.patients += it }).apply {
            firstName = first
            lastName = last
            email = input.str("email")?.trim()?.ifEmpty { null }
            phone = input.str("phone")?.trim()?.ifEmpty { null }
        }
    }

    // --- Offers ---

    private fun cabinetOffers() = store.offers.filter { it.cabinetId == cabinet.id }

    private fun findOffer(id: String) = cabinetOffers().firstOrNull { it.id == id } ?: refuse(404, "Offre introuvable.")

    private fun offerDetail(offer: Offer): JsonObject {
        val cards = cabinetCards().filter { it.offerId == offer.id }
        return obj(
            "canEdit" to isOwner,
            "offer" to store.offerJson(offer),
            "revenueCents" to cards.sumOf { card -> card.payments.sumOf { it.amountCents } },
            "cards" to cards.asReversed().map { store.cardJson(it) },
        )
    }

    private fun createOffer(): JsonObject {
        requireOwner()
        val offer = Offer(cabinet.id)
        saveOffer(offer)
        store.offers += offer
        return obj("id" to offer.id)
    }

    /** PATCH takes either a full OfferInput or just `{active}` (archive or put back on sale). */
    private fun updateOffer(offer: Offer): JsonObject {
        requireOwner()
        val active = body.bool("active")
        if (active != null && "name" !in body) offer.active = active else saveOffer(offer)
        return offerDetail(offer)
    }

    /** Checks an OfferInput and copies it into [offer]. */
    private fun saveOffer(offer: Offer) {
        val name = body.str("name").orEmpty().trim()
        val sessions = body.int("sessionsCount") ?: 0
        val price = body.int("priceCents") ?: -1
        val validity = body.int("validityDays")
        val vat = body.str("vat")?.takeIf { it == "exempt" || it == "taxable" }
        when {
            name.isEmpty() -> refuse(400, "Le nom de l'offre est requis.")
            sessions < 1 -> refuse(400, "Une offre compte au moins une séance.")
            price < 0 -> refuse(400, "Le prix est invalide.")
            validity != null && validity < 1 -> refuse(400, "La durée de validité doit être d'au moins un jour.")
            vat == null -> refuse(400, "Nature de l'acte inconnue.")
        }
        offer.name = name
        offer.sessionsCount = sessions
        offer.priceCents = price
        offer.validityDays = validity
        offer.vat = vat
        offer.icon = body.str("icon")?.ifBlank { null } ?: "figure.mind.and.body"
        offer.tint = body.str("tint")?.ifBlank { null } ?: "lavender"
    }

    /** Sold cards keep the offer's name, icon and tint, so deleting an offer leaves them as they are. */
    private fun deleteOffer(offer: Offer): JsonObject {
        requireOwner()
        store.offers.remove(offer)
        return obj("deleted" to true)
    }

    // --- Dashboard ---

    /**
     * Figures for the current calendar week, month or year in Paris. The owner sees the whole
     * cabinet; a practitioner only the payments they collected, the sessions they did, the cards
     * they sold and the active cards they follow, with no bars.
     */
    private fun dashboard(): JsonObject {
        val period = request.query["period"]?.takeIf { it in PERIODS } ?: "mois"
        val today = today()
        val (start, end) = when (period) {
            "semaine" -> today.with(DayOfWeek.MONDAY).let { it to it.plusWeeks(1) }
            "annee" -> today.withDayOfYear(1).let { it to it.plusYears(1) }
            else -> today.withDayOfMonth(1).let { it to it.plusMonths(1) }
        }.let { (first, next) -> first.atStartOfDay(PARIS).toInstant() to next.atStartOfDay(PARIS).toInstant() }
        fun inPeriod(at: Instant) = at >= start && at < end
        fun counted(memberId: String) = isOwner || memberId == member.id

        val cards = cabinetCards()
        val payments = cards.flatMap { it.payments }.filter { inPeriod(it.at) && counted(it.memberId) }
        val stamps = cards.flatMap { it.stamps }.filter { inPeriod(it.at) && counted(it.memberId) }
        val sold = cards.filter { inPeriod(it.soldAt) && counted(it.soldBy) }
        val active = cards.count { it.status(today) == "active" && counted(it.memberId) }
        val stats = listOf(
            "Encaissé" to money(payments.sumOf { it.amountCents }),
            "Séances" to "${stamps.size}",
            "Cartes vendues" to "${sold.size}",
            "Cartes actives" to "$active",
        ).map { (label, value) -> obj("label" to label, "value" to value) }

        return obj(
            "isOwner" to isOwner,
            "hasOffers" to cabinetOffers().any { it.active },
            "period" to period,
            "periods" to PERIODS.map { (value, label) -> obj("value" to value, "period" to value, "label" to label) },
            "stats" to stats,
            "revenue" to if (!isOwner) emptyList() else payments.groupBy { it.memberId }
                .map { (id, list) -> id to list.sumOf { it.amountCents } }.sortedByDescending { it.second }
                .map { (id, cents) -> obj("key" to id, "label" to store.memberName(id), "value" to cents, "detail" to money(cents)) },
            "offers" to if (!isOwner) emptyList() else sold.groupBy { it.offerId }.values.sortedByDescending { it.size }
                .map { obj("key" to it[0].offerId, "label" to it[0].offerName, "value" to it.size, "icon" to it[0].offerIcon, "tint" to it[0].offerTint) },
            "sessions" to if (!isOwner) emptyList() else stamps.groupBy { it.memberId }.entries.sortedByDescending { it.value.size }
                .map { (id, list) -> obj("key" to id, "label" to store.memberName(id), "value" to list.size) },
            "transfers" to if (!isOwner) null else Ledger(store, cabinet.id).balances().let { balances ->
                obj("totalCents" to balances.sumOf { it.balance }, "top" to balances.take(3).map { store.balanceJson(it) })
            },
        )
    }

    // --- Team ---

    private fun requireOwner() {
        if (!isOwner) refuse(403, "Réservé au titulaire du cabinet.")
    }

    private fun findMember(id: String) = store.team(cabinet.id).firstOrNull { it.id == id } ?: refuse(404, "Membre introuvable.")

    private fun pendingInvitations() = store.pendingInvitations().filter { it.cabinetId == cabinet.id }

    private fun invitationUrl(invitation: Invitation) = "https://${request.host}/invitation/${invitation.id}"

    private fun invitationJson(invitation: Invitation) =
        obj("id" to invitation.id, "email" to invitation.email, "expiresAt" to invitation.expiresAt, "url" to invitationUrl(invitation))

    private fun team() = obj(
        "canEdit" to isOwner,
        "selfId" to member.id,
        "members" to store.team(cabinet.id).map {
            obj("id" to it.id, "name" to it.name, "email" to it.email, "role" to it.role, "hasAccount" to (it.accountId != null))
        },
        "invitations" to pendingInvitations().map { invitationJson(it) },
    )

    /** Records an invitation; no mail is sent, the owner shares its link. Signing up with that email joins the cabinet. */
    private fun invite(): Invitation {
        requireOwner()
        val email = body.str("email").orEmpty().trim().lowercase()
        when {
            "@" !in email -> refuse(400, "Adresse email invalide.")
            store.team(cabinet.id).any { it.email == email } -> refuse(409, "Cette personne fait déjà partie du cabinet.")
            pendingInvitations().any { it.email == email } -> refuse(409, "Une invitation est déjà en attente pour cet email.")
        }
        val expiresAt = Instant.now().plus(INVITATION_DAYS, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        return Invitation(cabinet.id, email, expiresAt).also { store.invitations += it }
    }

    private fun revokeInvitation(id: String): JsonObject {
        requireOwner()
        val invitation = pendingInvitations().firstOrNull { it.id == id } ?: refuse(404, "Invitation introuvable.")
        store.invitations.remove(invitation)
        return obj("deleted" to true)
    }

    /** The email of a member with an account is the account's: only account-less members get a new one. */
    private fun updateMember(target: Member): JsonObject {
        requireOwner()
        val name = body.str("name").orEmpty().trim()
        val role = body.str("role")?.takeIf { it in ROLES } ?: refuse(400, "Rôle inconnu.")
        val email = body.str("email").orEmpty().trim().lowercase()
        when {
            name.isEmpty() -> refuse(400, "Le nom est requis.")
            target.accountId == null && email.isNotEmpty() && "@" !in email -> refuse(400, "Adresse email invalide.")
            target.role == "owner" && role != "owner" && store.team(cabinet.id).count { it.role == "owner" } == 1 ->
                refuse(409, "Le cabinet doit garder un titulaire.")
        }
        target.name = name
        target.role = role
        if (target.accountId == null) target.email = email
        return obj()
    }

    private fun removeMember(target: Member): JsonObject {
        requireOwner()
        when {
            target === member -> refuse(409, "Tu ne peux pas te retirer toi-même du cabinet.")
            target.role == "owner" -> refuse(409, "Le titulaire ne peut pas être retiré du cabinet.")
        }
        target.left = true
        return obj()
    }

    // --- Transfers between members ---

    private fun transfers(): JsonObject {
        requireOwner()
        val ledger = Ledger(store, cabinet.id)
        return obj(
            "balances" to ledger.balances().map { store.balanceJson(it) },
            "transfers" to newestFirst(ledger.transfers).map { store.transferJson(it) },
            "methods" to TRANSFER_METHODS.map { obj("id" to it, "label" to PAYMENT_METHODS[it]) },
        )
    }

    // Members who left stay valid here: what was owed to or by them can still be settled.
    private fun cabinetMember(id: String?) =
        store.members.firstOrNull { it.id == id && it.cabinetId == cabinet.id } ?: refuse(404, "Membre introuvable.")

    private fun pair(fromId: String, toId: String): JsonObject {
        requireOwner()
        val from = cabinetMember(fromId)
        val to = cabinetMember(toId)
        if (from === to) refuse(400, "Choisis deux membres différents.")
        return store.pairJson(Ledger(store, cabinet.id).between(from.id, to.id))
    }

    private fun createTransfer(): JsonObject {
        requireOwner()
        val from = cabinetMember(body.str("fromId"))
        val to = cabinetMember(body.str("toId"))
        val amount = body.int("amountCents") ?: 0
        if (from === to) refuse(400, "Choisis deux membres différents.")
        if (amount <= 0) refuse(400, "Le montant doit être supérieur à zéro.")
        val method = body.str("method")?.takeIf { it in TRANSFER_METHODS } ?: refuse(400, "Moyen de paiement inconnu.")
        val paidAt = runCatching { LocalDate.parse(body.str("paidAt")) }.getOrNull() ?: refuse(400, "Date invalide.")
        val transfer = Transfer(cabinet.id, from.id, to.id, amount, method, paidAt).also { store.transfers += it }
        return obj("id" to transfer.id)
    }

    private fun deleteTransfer(id: String): JsonObject {
        requireOwner()
        val transfer = store.transfers.firstOrNull { it.id == id && it.cabinetId == cabinet.id } ?: refuse(404, "Virement introuvable.")
        store.transfers.remove(transfer)
        return obj("deleted" to true)
    }
}
