/*
 * Serializable payload holding a single required active boolean, with no default.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class ActiveInput(
    val active: Boolean,
)
