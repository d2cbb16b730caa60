/*
 * Groups a member's name, email and role as required plain strings for kotlinx.serialization.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class MemberInput(
    val name: String,
    val email: String,
    val role: String,
)
