package com.fendaza.anouk

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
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

/** MainActivity against the server stand-in, with the steps the feature tests share. */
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

    /** Waits, in real time, until no node reads [text]. */
    fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Taps the last node described as [description] (icons carry no text). */
    fun tap(description: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(description).onLast().performClick()
        rule.waitForIdle()
    }

    /** The app's client on another cookie store: someone else on the same server. */
    fun other(store: String = "other") = ApiClient(
        AppEnvironment.Production,
        CookieStore(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(store, Context.MODE_PRIVATE)),
    )

    /** [owner] invites [email]; signing it up on [joiner] makes a practitioner of the owner's cabinet. */
    fun join(owner: ApiClient, joiner: ApiClient, name: String, email: String): ApiClient = runBlocking {
        owner.request("POST", "/team/invitations", """{"email":"$email"}""", MessageOnly.serializer())
        joiner.apply { signUp(name, email, PASSWORD) }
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
