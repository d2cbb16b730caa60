package com.fendaza.anouk

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fendaza.anouk.core.ApiClient
import com.fendaza.anouk.core.AppEnvironment
import com.fendaza.anouk.core.CookieStore
import com.fendaza.anouk.core.MessageOnly
import com.fendaza.anouk.stub.AnoukStub
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity against the server stand-in, with the steps the job tests share. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun server() {
        AnoukStub.reset()
        AnoukStub.start()
    }

    /** The app's own client, on the cookie store MainActivity reads at its next launch. */
    fun api(environment: AppEnvironment = AppEnvironment.Production): ApiClient {
        val context = ApplicationProvider.getApplicationContext<Context>()
        return ApiClient(environment, CookieStore(context.getSharedPreferences("cookies", Context.MODE_PRIVATE)))
    }

    /** Creates an account (and its cabinet unless [cabinet] is null), then launches the app again. */
    fun signedUp(name: String = "Ana Lopez", email: String = "ana@cabinet.fr", cabinet: String? = "Cabinet des Prés") {
        runBlocking {
            val api = api()
            api.signUp(name, email, PASSWORD)
            if (cabinet != null) {
                api.request("POST", "/cabinet", """{"name":"$cabinet","vatRegime":"franchise"}""", MessageOnly.serializer())
            }
        }
        relaunch()
    }

    fun relaunch() {
        rule.activityRule.scenario.recreate()
    }

    /** Waits, in real time, for a node with [text] (the app's calls run off the main thread). */
    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring).onLast()
    }

    fun click(text: String) {
        waitFor(text).performClick()
        rule.waitForIdle()
    }

    /** Types into the last text field labelled [label] (a sheet's field lies above the screen's). */
    fun type(label: String, text: String) {
        rule.onAllNodes(hasSetTextAction() and (hasContentDescription(label) or hasText(label))).onLast().performTextInput(text)
    }

    companion object {
        const val PASSWORD = "secret123"
    }
}
