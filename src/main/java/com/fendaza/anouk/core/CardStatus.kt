/*
 * Card states serialized by lowercase SerialName strings rather than their Kotlin constant names.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CardStatus {
    @SerialName("active") Active,
    @SerialName("done") Done,
    @SerialName("expired") Expired,
    @SerialName("closed") Closed
}
