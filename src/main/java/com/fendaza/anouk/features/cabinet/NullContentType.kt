/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.fendaza.anouk.features.cabinet

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
