package com.fendaza.anouk.features.sell

/** Étapes de la vente. */
internal enum class Step { Offer, Patient, Payment }
