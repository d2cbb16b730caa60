/*
 * Serializable payload carrying only the id string returned after a creation.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class CreatedResponse(val id: String)
