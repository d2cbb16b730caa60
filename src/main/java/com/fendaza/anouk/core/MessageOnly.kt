/*
 * Serializable payload with one optional message, which decodes to null when the field is absent.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class MessageOnly(val message: String? = null)
