/*
 * Refusal reasons CardLink returns, each carrying its user-facing message.
 */
package com.fendaza.anouk.core

enum class CardLinkError(val message: String) {
    NotAnouk("Ce QR code n'est pas une carte Anouk."),
    /**
     * Used only for a valid card link on another known host.
     */
    OtherEnvironment("Cette carte vient d'un autre environnement."),
}
