/*
 * Serializable request body carrying the email address to invite.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class InviteInput(val email: String)
