package com.fendaza.anouk.features.sell

/** Étapes de la vente. */
private enum class Step { Offer, Patient, Payment }
