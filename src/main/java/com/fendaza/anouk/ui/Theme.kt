package com.fendaza.anouk.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowCompat
import com.fendaza.anouk.R
import com.fendaza.anouk.core.Session

private val BrandBlue = Color(0xFF1038F5)
private val Citron = Color(0xFFFFE04A)

// L'encre « Inverse » reste la même dans les deux jeux de couleurs.
private val InkFixed = Color(0xFF0B1035)
private val Corail = Color(0xFFFF7A59)

/** Le jeu clair. */
private val Light = AnoukColors(
    BrandBlue,
    BrandBlue,
    Citron,
    Color(0xFFE8EDFF),
    InkFixed,
    InkFixed,
    Corail,
    Color(0.955f, 0.962f, 0.985f),
    Color.White,
    Color(0x993C3C43),
    false,
)

/**
 * The arguments are positional, so their order must match Light slot for slot.
 */
private val Dark = AnoukColors(
    BrandBlue,
    Color(0xFF7C93FF), // bleu plus clair : le Bleu sur fond sombre
    Citron,
    Color(0xFF1C224A),
    Color(0xFFF1F3FC), // clair doux
    InkFixed,
    Corail,
    Color(0xFF080A18),
    Color(0xFF171A32),
    Color(0x99EBEBF5),
    true,
)

/** La session courante, fournie une fois pour tout le flux (évite de la repasser partout). */
val LocalSession = staticCompositionLocalOf<Session> {
    // Reading LocalSession with no provider above it fails here.
    error("Pas de session")
}

/**
 * Le jeu de couleurs courant. [LightOnly] fournit [Light] par-dessus pour forcer le jeu clair
 * sur un écran, quel que soit le mode de l'appareil.
 */
val LocalAnoukColors = staticCompositionLocalOf { Light }

/**
 * Nunito embarqué en police variable (un seul fichier) ; [nunito] épingle chaque poids via
 * l'axe de variation.
 */
private fun nunito(weight: Int) = Font(
    R.font.nunito, FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

val Nunito = FontFamily(
    nunito(400), nunito(600), nunito(700), nunito(800), nunito(900),
)

/**
 * Bascule sur le jeu CLAIR pour ce qui suit, quel que soit le thème de l'appareil.
 */
@Composable
fun LightOnly(content: @Composable () -> Unit) {
    // The innermost provider wins, so everything inside uses Light even under a dark AnoukTheme.
    CompositionLocalProvider(LocalAnoukColors provides Light) { content() }
}

/**
 * Thème de l'application : mappe les jetons Anouk dans le ColorScheme Material et fournit
 * [LocalAnoukColors].
 */
@Composable
fun AnoukTheme(content: @Composable () -> Unit) {
    // Suit le thème de l'appareil (jour/nuit).
    val dark = isSystemInDarkTheme()
    val colors = if (dark) Dark else Light

    // The container tones are all set to surface so Material components that use them draw the
    // same flat surface.
    val scheme = if (dark) {
        darkColorScheme(
            primary = colors.blue, onPrimary = Color.White,
            background = colors.paper,
            surface = colors.surface, onSurface = colors.ink,
            onBackground = colors.ink,
            error = Color(0xFFFF6B6B),
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surface,
            surfaceContainerHighest = colors.surface,
        )
    } else {
        lightColorScheme(
            primary = colors.blue, onPrimary = Color.White,
            background = colors.paper,
            surface = colors.surface, onSurface = colors.ink,
            onBackground = colors.ink,
            error = Color(0xFFD70015),
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surface,
            surfaceContainerHighest = colors.surface,
        )
    }

    // Both the Anouk tokens and the Material scheme come from the same colors, so they always
    // agree on light or dark.
    CompositionLocalProvider(LocalAnoukColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/**
 * Force les icônes système en CLAIRES (barre d'état + barre de navigation) tant que l'écran
 * est affiché, puis les restaure selon le thème de l'appareil en quittant.
 */
@Composable
fun WhiteSystemIcons() {
    val view = LocalView.current
    val dark = isSystemInDarkTheme()
    // Keyed on dark so that, when the device theme changes while the screen is shown, the previous
    // effect restores the bars for the old theme before the icons are forced light again.
    DisposableEffect(dark) {
        var ctx = view.context
        // The view's context can be a ContextWrapper around the Activity, so unwrap it until an
        // Activity is found; otherwise no window is reached and the icons are left unchanged.
        while (ctx is android.content.ContextWrapper && ctx !is android.app.Activity) ctx = ctx.baseContext
        val window = (ctx as? android.app.Activity)?.window
        val ctrl = window?.let { WindowCompat.getInsetsController(it, view) }
        ctrl?.isAppearanceLightStatusBars = false
        ctrl?.isAppearanceLightNavigationBars = false
        onDispose {
            // Restoring to !dark gives light bars with dark icons in light mode, and the reverse
            // in dark mode.
            ctrl?.isAppearanceLightStatusBars = !dark
            ctrl?.isAppearanceLightNavigationBars = !dark
        }
    }
}

/**
 * Les dialogues s'ouvrent dans une Dialog (fenêtre/vue séparées de l'Activity) : la
 * [WhiteSystemIcons] de l'écran dessous ne les atteint pas. On règle donc l'apparence des
 * barres de la fenêtre du dialogue depuis son corps ([light] = barres claires, donc icônes
 * sombres).
 */
@Composable
fun DialogSystemIcons(light: Boolean = !Anouk.colors.isDark) {
    val view = LocalView.current
    // SideEffect runs after every successful composition, so a new value of light is applied to
    // the dialog's window again.
    SideEffect {
        (view.parent as? androidx.compose.ui.window.DialogWindowProvider)?.window?.let { w ->
            val c = WindowCompat.getInsetsController(w, view)
            c.isAppearanceLightStatusBars = light
            c.isAppearanceLightNavigationBars = light
        }
    }
}
