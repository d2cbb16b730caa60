/*
 * Holds one Amplitude client for the app. start creates it once, with session and lifecycle
 * autocapture, and every other method quietly does nothing until then. A shared map of common
 * properties is merged into each tracked event. start, restart and reset set that map to the
 * environment, and identify adds the cabinet id. identify decodes the user's analytics payload
 * into user properties and a cabinet group.
 */
package com.fendaza.anouk.core

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.amplitude.android.Amplitude
import com.amplitude.android.AutocaptureOption
import com.amplitude.android.Configuration
import com.amplitude.core.events.Identify

object Analytics {
    private val amplitudeApiKey: String = "YOUR_AMPLITUDE_API_KEY"
    private val groupType = "cabinet"
    /**
     * Stays null when the trimmed key is empty, which turns every call into a no-op.
     */
    private var client: Amplitude? = null
    private var common: Map<String, Any> = emptyMap()

    /**
     * Returns an empty map before start. The session id is added only when greater than zero.
     */
    fun headers(): Map<String, String> {
        val activeClient = client ?: return emptyMap()
        return buildMap {
            activeClient.getDeviceId()?.let { put("X-Amplitude-Device-Id", it) }
            if (activeClient.sessionId > 0) {
                put("X-Amplitude-Session-Id", activeClient.sessionId.toString())
            }
        }
    }

    fun start(context: Context, environment: AppEnvironment) {
        // Set before the guard, so a repeated start still updates the environment while the client
        // is built only once.
        common = mapOf("environment" to environment.raw)
        if (client != null) return

        val apiKey = amplitudeApiKey.trim()
        if (apiKey.isEmpty()) return

        client = Amplitude(
            Configuration(
                apiKey = apiKey,
                context = context.applicationContext,
                autocapture = setOf(
                    AutocaptureOption.SESSIONS,
                    AutocaptureOption.APP_LIFECYCLES,
                ),
            ),
        )
    }

    /**
     * Swaps only the common environment and leaves the client's user and group untouched, unlike
     * reset.
     */
    fun restart(environment: AppEnvironment) {
        common = mapOf("environment" to environment.raw)
    }

    fun identify(me: Me) {
        val activeClient = client ?: return
        val rawIdentity = me.analytics ?: return
        // A payload that fails to decode is ignored, leaving common and the user unchanged.
        val identity = runCatching {
            anoukJson.decodeFromJsonElement(AnalyticsIdentity.serializer(), rawIdentity)
        }.getOrNull() ?: return

        // Replaces common rather than merging into it, so the payload's environment wins over the
        // one given to start.
        common = mapOf(
            "environment" to identity.environment,
            "cabinet_id" to identity.cabinet.id,
        )

        // Splits on whitespace runs, so "Ann B C" gives first_name "Ann" and last_name "B C". A
        // single word leaves last_name empty.
        val parts = identity.name.trim().split(Regex("\\s+"))
        activeClient.setUserId(identity.userId)
        val properties = Identify()
            .set("name", identity.name)
            .set("first_name", parts.firstOrNull().orEmpty())
            .set("last_name", parts.drop(1).joinToString(" "))
            .set("email", identity.email)
            .set("role", identity.role)
            .set("member_id", identity.memberId)
            .set("environment", identity.environment)
            .set("cabinet_id", identity.cabinet.id)
            .set("cabinet_name", identity.cabinet.name)
            .set("cabinet_plan", identity.cabinet.plan)
            .set("cabinet_team_size", identity.cabinet.teamSize)
            .set("platform", "android")
            .setOnce("member_since", identity.memberSince)
        activeClient.identify(properties)
        // User properties go first, then the user joins the cabinet group, then the group's own
        // properties are sent.
        activeClient.setGroup(groupType, identity.cabinet.id)

        val group = Identify()
            .set("name", identity.cabinet.name)
            .set("plan", identity.cabinet.plan)
            .set("vat_regime", identity.cabinet.vatRegime)
            .set("auto_reminders", identity.cabinet.autoReminders)
            .set("online_payments_active", identity.cabinet.onlinePaymentsActive)
            .set("team_size", identity.cabinet.teamSize)
            .set("active_offers", identity.cabinet.activeOffers)
            .set("patients", identity.cabinet.patients)
            .set("environment", identity.environment)
            .setOnce("created_at", identity.cabinet.createdAt)
        // Nullable cabinet fields are sent only when present.
        identity.cabinet.city?.let { group.set("city", it) }
        identity.cabinet.subscriptionStatus?.let { group.set("subscription_status", it) }
        activeClient.groupIdentify(groupType, identity.cabinet.id, group)
    }

    fun track(event: String, properties: Map<String, Any> = emptyMap()) {
        val activeClient = client ?: return
        // In the merge, properties override common, and source and platform override both: a
        // caller's platform is always replaced by "android".
        activeClient.track(
            event,
            common + properties + mapOf(
                "source" to "app",
                "platform" to "android",
            ),
        )
    }

    fun screen(name: String) {
        track("Screen Viewed", mapOf("screen_name" to name))
    }

    /**
     * Common is reset even with no client. flush runs first so queued events leave before reset
     * clears the identity.
     */
    fun reset(environment: AppEnvironment) {
        common = mapOf("environment" to environment.raw)
        val activeClient = client ?: return
        activeClient.flush()
        activeClient.reset()
    }
}

/** Signale l'affichage de l'écran (nom de route) à chaque changement de nom. */
@Composable
fun TrackScreen(name: String) {
    // Keying on name also resends whenever the composable re-enters composition.
    LaunchedEffect(name) {
        Analytics.screen(name)
    }
}
