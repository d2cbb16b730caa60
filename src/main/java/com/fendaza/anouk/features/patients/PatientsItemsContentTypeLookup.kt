/*
 * Maps a list index to its item's content type through contentType.
 */
package com.fendaza.anouk.features.patients

class PatientsItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * Input must be a Number, or the cast throws.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(i: Int): Any? = contentType(items[i])
}
