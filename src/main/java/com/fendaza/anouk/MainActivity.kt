/*
 * Starts the app from onCreate. One Session is built over two private preference files, the second
 * backing the cookie store. Haptics and analytics are then started, and the Compose content is set
 * with that session provided through LocalSession to RootScreen and everything below it.
 */
package com.fendaza.anouk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import com.fendaza.anouk.core.Analytics
import com.fendaza.anouk.core.CookieStore
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.features.RootScreen
import com.fendaza.anouk.ui.AnoukTheme
import com.fendaza.anouk.ui.LocalSession

/** The launcher: builds the session, starts haptics and analytics, then restores and shows the app. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = Session(
            getSharedPreferences("anouk", MODE_PRIVATE),
            CookieStore(getSharedPreferences("cookies", MODE_PRIVATE)),
        )
        Haptics.start(this)
        Analytics.start(this, session.environment)
        setContent {
            AnoukTheme {
                CompositionLocalProvider(LocalSession provides session) {
                    // Keyed on Unit, so restore is launched once when the content first composes;
                    // RootScreen is composed without waiting for it.
                    LaunchedEffect(Unit) { session.restore() }
                    RootScreen()
                }
            }
        }
    }
}
