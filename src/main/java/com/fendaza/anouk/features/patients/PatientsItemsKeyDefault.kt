/*
 * Key function that returns null for every argument, whatever it is.
 */
package com.fendaza.anouk.features.patients

object PatientsItemsKeyDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
