/*
 * Carries a message and a URL as required strings, serializable through kotlinx.serialization.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class InviteResponse(val message: String, val url: String)
