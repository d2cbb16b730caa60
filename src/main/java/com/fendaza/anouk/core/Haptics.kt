package com.fendaza.anouk.core

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Le retour haptique d'Anouk.
 *
 * Quatre timbres, joués via le vibreur de l'appareil. Chaque appel
 * encapsule son erreur : un appareil sans capacité ou un vibreur
 * indisponible ne doivent jamais faire tomber l'interface.
 */
object Haptics {
    /** Récupère le vibreur par défaut de l'appareil (null s'il n'y en a pas). */
    fun start(context: Context) {
        // VibratorManager exists only from API 31 (S). Older devices expose just the deprecated
        // VIBRATOR_SERVICE.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    /**
     * Stays null until start runs, or when the device has no vibrator. Every effect then returns
     * silently.
     */
    private var vibrator: Vibrator? = null

    /** Toucher léger. */
    fun tap() = play(VibrationEffect.EFFECT_TICK, oneShotMs = 8)

    /** Clic appuyé. */
    fun stamp() = play(VibrationEffect.EFFECT_HEAVY_CLICK, oneShotMs = 30)

    /** Double clic de réussite. */
    fun success() = play(VibrationEffect.EFFECT_DOUBLE_CLICK, oneShotMs = 20)

    /** Trois impulsions brèves pour signaler un échec. */
    fun error() {
        val service = vibrator ?: return
        try {
            // Timings alternate off and on in ms: three 25 ms pulses 60 ms apart, 195 ms in all.
            // -1 disables repeating.
            service.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(0, 25, 60, 25, 60, 25),
                    -1,
                ),
            )
        } catch (_: Throwable) {
            // Le vibreur n'est pas garanti : on ignore l'échec.
        }
    }

    private fun play(predefined: Int, oneShotMs: Long) {
        val service = vibrator ?: return // appareil muet : silence assumé
        try {
            // Predefined effects need API 29 (Q). Earlier devices get a one-shot of oneShotMs at
            // default amplitude.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                service.vibrate(VibrationEffect.createPredefined(predefined))
            } else {
                @Suppress("DEPRECATION")
                service.vibrate(
                    VibrationEffect.createOneShot(oneShotMs, VibrationEffect.DEFAULT_AMPLITUDE),
                )
            }
        } catch (_: Throwable) {
            // Ni la capacité, ni le service ne sont garantis — le clavier passe.
        }
    }
}
