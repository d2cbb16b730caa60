/*
 * Serializable payment request that pairs a method string with an integer amount in cents.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable data class PaymentInput(val method: String, val amountCents: Int)
