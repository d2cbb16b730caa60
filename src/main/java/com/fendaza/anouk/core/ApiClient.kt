package com.fendaza.anouk.core

import kotlinx.serialization.json.Json
import okhttp3.Interceptor

/**
 * Lenient shared decoder, so unknown fields or enum values don't fail parsing.
 */
val AnoukJson = Json {
    ignoreUnknownKeys = true   // tolère les champs inconnus
    explicitNulls = false      // n'émet pas les nullables à null
    coerceInputValues = true   // valeur invalide (ex. enum inconnue) -> valeur par défaut
}

/** Intercepteur du mode démo (null = réseau réel). */
@Volatile
var demoInterceptor: Interceptor? = null
