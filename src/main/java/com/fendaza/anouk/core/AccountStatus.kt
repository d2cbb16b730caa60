/*
 * Serializable flag canDelete with an optional blocker text defaulting to null.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable
data class AccountStatus(
    val canDelete: Boolean,
    val blocker: String? = null,
)
