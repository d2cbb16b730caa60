/*
 * Two selectable API environments, each with a stored key string, base URL and display label. The
 * chosen environment and a separate switch-unlock flag persist in SharedPreferences, and a missing
 * or unrecognised stored value falls back to Production.
 */
package com.fendaza.anouk.core

import android.content.SharedPreferences

/** Environnement de l'API, persisté dans les préférences. */
enum class AppEnvironment(val raw: String, val baseUrl: String, val label: String) {
    Production("production", "https://app.cabinet-demo.example", "Production"),
    Test("test", "https://test.cabinet-demo.example", "Test");

    /** Hôte affiché en label (ex. "app.cabinet-demo.example"). */
    val host: String get() = baseUrl.removePrefix("https://")

    /**
     * Saves raw rather than the enum name, because stored() matches entries by raw; apply() writes
     * asynchronously.
     */
    fun store(prefs: SharedPreferences) {
        prefs.edit().putString(KEY, raw).apply()
    }

    companion object {
        private const val KEY = "environment"
        private const val UNLOCK_KEY = "environmentSwitchUnlocked"

        /**
         * Compares the stored string with each entry's raw value, so a null or unknown string
         * yields Production.
         */
        fun stored(prefs: SharedPreferences): AppEnvironment =
            entries.firstOrNull { it.raw == prefs.getString(KEY, null) } ?: Production

        /** Commutateur d'environnement débloqué. */
        fun switchingUnlocked(prefs: SharedPreferences): Boolean =
            prefs.getBoolean(UNLOCK_KEY, false)

        fun unlockSwitching(prefs: SharedPreferences) {
            prefs.edit().putBoolean(UNLOCK_KEY, true).apply()
        }

        /** Détails d'abonnement. */
        const val SUBSCRIPTION_URL = "https://app.cabinet-demo.example/cabinet"

        /** Page de confidentialité. */
        const val PRIVACY_URL = "https://cabinet-demo.example/confidentialite.html"

        /** Adresse de contact. */
        const val CONTACT_EMAIL = "contact@cabinet-demo.example"
    }
}
