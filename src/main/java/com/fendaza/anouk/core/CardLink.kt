package com.fendaza.anouk.core

import java.net.URI
import java.util.UUID

/**
 * Interprète le texte d'un QR scanné en `cardId`, en n'acceptant QUE le schéma `https`
 * et l'hôte de l'environnement de l'appli (rejette http/autre, et les autres
 * environnements via `OtherEnvironment` — comparaison exacte de l'hôte).
 */
object CardLink {
    sealed interface Result {
        data class Found(val id: String) : Result   // carte reconnue, au bon environnement
        data class Refused(val error: CardLinkError) : Result
    }

    fun cardId(text: String, environment: AppEnvironment): Result {
        val uri = runCatching { URI(text.trim()) }.getOrNull()
            ?: return Result.Refused(CardLinkError.NotAnouk)

        val host = uri.host?.lowercase()
        if (uri.scheme != "https" || host == null) return Result.Refused(CardLinkError.NotAnouk)

        // A host that matches no known environment is NotAnouk. Only a known but different host
        // becomes OtherEnvironment below.
        val knownHost = AppEnvironment.entries.any { it.host == host }
        if (!knownHost) return Result.Refused(CardLinkError.NotAnouk)

        // Segments de chemin non vides : /cartes/<uuid>
        val parts = (uri.path ?: "").split("/").filter { it.isNotEmpty() }
        // UUID.fromString also accepts shortened groups, so the 36-character check keeps only the
        // canonical form. The size test comes first so parts[1] exists.
        if (
            parts.size != 2 ||
            runCatching { UUID.fromString(parts[1]) }.isFailure ||
            parts[1].length != 36 ||
            parts[0] != "cartes"
        ) return Result.Refused(CardLinkError.NotAnouk)

        if (host != environment.host) return Result.Refused(CardLinkError.OtherEnvironment)
        // Lowercased so an upper-case QR gives the same id.
        return Result.Found(parts[1].lowercase())
    }
}
