package com.fendaza.anouk.features

/** Une entrée empilée : un id stable + la route. La clé d'état suit l'id. */
class Entry(val id: Int, val route: Route) {
    /**
     * The key depends only on id, so two entries with equal routes still keep separate state.
     */
    val key: String get() = "entry-$id"
}
