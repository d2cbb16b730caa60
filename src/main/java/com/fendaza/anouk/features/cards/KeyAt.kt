package com.fendaza.anouk.features.cards

/** Item key for the item at an index, taken from [key] applied to that item. */
internal class KeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws, so items must match the list's item count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
