package com.fendaza.anouk.core

import kotlinx.serialization.Serializable

/** The cabinet's offers; canEdit tells whether this member may create or change them. */
@Serializable
data class OffersResponse(
    val offers: List<Offer>,
    val canEdit: Boolean,
)
