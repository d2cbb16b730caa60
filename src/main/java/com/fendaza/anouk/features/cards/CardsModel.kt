package com.fendaza.anouk.features.cards

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.Card
import com.fendaza.anouk.core.CardsResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.ui.LoadState
import java.text.Collator
import java.text.Normalizer
import java.util.Comparator
import java.util.Locale
import kotlinx.coroutines.CancellationException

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

/**
 * Le cache des cartes de la session et ce que l'écran en fait.
 *
 * La recherche et les filtres tournent en local, sur les cartes
 * déjà chargées.
 */
class CardsModel {
    val cards = mutableStateListOf<Card>()

    /** Tapé dans la recherche. */
    var query by mutableStateOf("")

    var filter by mutableStateOf(CardFilter.Active)

    var sort by mutableStateOf(CardSort.Offer)

    var state by mutableStateOf<LoadState>(LoadState.Loading)

    /** L'identifiant de la carte ouverte, ou null. */
    var openedId by mutableStateOf<String?>(null)
        private set

    /** La dernière carte ouverte, gardée après la fermeture. */
    var lastOpenedId by mutableStateOf<String?>(null)
        private set

    /** Les cartes filtrées et recherchées. */
    val visible: List<Card>
        get() {
            // The query is trimmed and folded once per read. A blank query matches every card that
            // passes the filter.
            val needle = fold(query.trim())
            return cards.filter { card ->
                filter.matches(card) && (
                    needle.isEmpty() ||
                        fold(card.patientName).contains(needle) ||
                        fold(card.offerName).contains(needle)
                    )
            }
        }

    fun count(filter: CardFilter) = cards.count { filter.matches(it) }

    /** `visible` classé, en sections. Vide quand la recherche ne donne rien. */
    val groups: List<CardGroup>
        get() {
            // Each read of `visible` filters again, so it is read once here.
            val shown = visible
            if (shown.isEmpty()) return emptyList()
            return when (sort) {
                // Group key and title are both the offer name. Groups follow French collation, and
                // cards inside each follow byPatient.
                CardSort.Offer -> shown
                    .groupBy { it.offerName }
                    .map { (name, cards) -> CardGroup(name, name, cards.sortedWith(byPatient)) }
                    .sortedWith { a, b -> FrenchOrder.compare(a.name, b.name) }
                CardSort.Patient -> listOf(CardGroup("all", "", shown.sortedWith(byPatient)))
                // Keeps list order, where replace puts new cards first.
                CardSort.Recent -> listOf(CardGroup("all", "", shown))
                // sortedBy is stable, so cards with equal remaining keep list order.
                CardSort.Ending -> listOf(CardGroup("all", "", shown.sortedBy { it.remaining }))
            }
        }

    fun card(id: String) = cards.firstOrNull { it.id == id }

    fun open(id: String) {
        Haptics.tap()
        // Set before openedId. close() leaves it, so the last card stays known after closing.
        lastOpenedId = id
        openedId = id
    }

    fun close() {
        Haptics.tap()
        openedId = null
    }

    suspend fun load(session: Session) {
        try {
            val response = session.api.request("GET", "/cards", null, CardsResponse.serializer())
            // Cleared only after the request succeeds, so a failed load keeps the cached cards.
            cards.clear()
            cards.addAll(response.cards)
            state = LoadState.Loaded
        } catch (e: CancellationException) {
            // The screen left before the answer: nothing failed.
            throw e
        } catch (e: Exception) {
            session.handle(e)
            // With cached cards, a failure leaves state as it was and the old list stays shown.
            if (cards.isEmpty()) state = LoadState.Failed(ApiError.message(e))
        }
    }

    /** Remplace la carte de même identifiant, ou l'ajoute en tête. */
    fun replace(card: Card) {
        val index = cards.indexOfFirst { it.id == card.id }
        if (index >= 0) cards[index] = card else cards.add(0, card)
    }

    /**
     * byPatient ends on id, so only cards with the same id tie and the order stays stable between
     * loads.
     */
    companion object {
        /** Par nom de famille, à la française. */
        val byPatient = Comparator<Card> { a, b ->
            listOf(
                a.sortLastName to b.sortLastName,
                a.patientName to b.patientName,
                a.offerName to b.offerName,
                a.id to b.id,
            ).map { (x, y) -> FrenchOrder.compare(x, y) }.firstOrNull { it != 0 } ?: 0
        }
    }
}
