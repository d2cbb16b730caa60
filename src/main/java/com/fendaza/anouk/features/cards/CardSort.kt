/*
 * Sort orders for the cards, each with its French display label.
 */
package com.fendaza.anouk.features.cards

enum class CardSort(val label: String) {
    Offer("Par offre"),
    Patient("Par patient"),
    Recent("Les plus récentes"),
    Ending("Bientôt finies"),
}
