/*
 * Immutable pairing of a label and a screen string, compared by value.
 */
package com.fendaza.anouk.features

internal data class Tab(val label: String, val screen: String)
