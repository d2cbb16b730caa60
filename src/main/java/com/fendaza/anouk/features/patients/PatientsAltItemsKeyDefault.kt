/*
 * Key function that returns null for every argument, whatever it is.
 */
package com.fendaza.anouk.features.patients

object PatientsAltItemsKeyDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
