package com.fendaza.anouk.features

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * La pile des routes empilées POUR UN ONGLET.
 * Chaque entrée reçoit un id stable → clé d'état propre.
 */
class Navigator(private val tab: Int) {
    private var compteur = 0
    /**
     * A snapshot list, so push and pop trigger recomposition of readers.
     */
    val stack: SnapshotStateList<Entry> = mutableStateListOf<Entry>()
    val rootKey get() = "root-$tab"

    fun push(route: Route) {
        compteur += 1
        // The tab offset keeps ids apart across tabs while the counter stays below 10 000 (tab 2,
        // third push → 20003). The counter never resets, so ids are not reused.
        stack += Entry(tab * 10_000 + compteur, route)
    }

    /** Revient d'un cran. null si rien à dépiler (= onglet racine). */
    fun pop(): Entry? = if (stack.isEmpty()) null else stack.removeAt(stack.lastIndex)

    /** Vide la pile pour revenir à la racine de l'onglet. */
    fun popToRoot() = stack.clear()
}
