package com.fendaza.anouk.features.cards

/** Content type for the item at an index, taken from [contentType] applied to that item. */
private class ContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Looked up on each call; the index must stay within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
