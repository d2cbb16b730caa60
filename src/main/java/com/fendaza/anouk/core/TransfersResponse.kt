/*
 * Serializable payload bundling balances, transfers and the available sell methods together.
 */
package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

@Serializable data class TransfersResponse(
    val balances: List<Balance>,
    val transfers: List<Transfer>,
    val methods: List<SellOptions.Method>,
)
