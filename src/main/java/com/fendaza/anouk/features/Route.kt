package com.fendaza.anouk.features

import com.fendaza.anouk.core.SellOptions

/**
 * Les écrans auxquels on mène par `push`, une pile par onglet.
 * Les écrans de détail reçoivent un ID.
 */
sealed interface Route {
    data object Team : Route
    data object Offers : Route
    data object Transfers : Route
    data object Dashboard : Route
    /**
     * Equality includes the methods list, compared element by element.
     */
    data class Pair(val fromId: String, val toId: String, val methods: List<SellOptions.Method>) : Route
    /** La fiche d'une offre. */
    data class OfferDetail(val id: String) : Route
    /** La fiche d'un patient. */
    data class PatientDetail(val id: String) : Route
}
