/*
 * Closed set of request failures, each carrying a French user-facing message; message() returns
 * that text, or the Offline text for any other throwable.
 */
package com.fendaza.anouk.core

sealed class ApiError(override val message: String) : Exception(message) {
    data object Unauthorized : ApiError("Ta session a expiré. Reconnecte-toi.")
    data object NoCabinet : ApiError("Ce compte n'a pas encore de cabinet.")
    data object Offline : ApiError("Connexion impossible. Réessaie.")
    data class Server(val text: String) : ApiError(text)

    companion object {
        fun message(error: Throwable): String = (error as? ApiError ?: Offline).message
    }
}
