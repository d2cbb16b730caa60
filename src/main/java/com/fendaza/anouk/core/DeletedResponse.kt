/*
 * Serializable payload reporting whether a deletion actually took place.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class DeletedResponse(val deleted: Boolean)
