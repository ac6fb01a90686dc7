/*
 * Drives MainActivity's sign-in screen under Robolectric against a MockWebServer that answers
 * register and login by path and gives 404 for everything else. The fake rule (order 0) starts the
 * server and writes its URL into Store before the compose rule (order 1) launches the activity.
 * Each test finds nodes by text, field label or content description, waits up to 5 s for a message
 * or the chat's Menu button, and then checks Store fields or recorded request bodies.
 */
package com.solvolix.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.solvolix.app.data.Store
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in screen as a new user meets it, against a fake server. */
// Robolectric's default small screen: on a wider one (w411dp) an AlertDialog holding a text field never
// lets Compose go idle under Robolectric, so lower buttons are scrolled to before a click.
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The assertions on token, lang, userJson and server rely on this Store reading the same saved
     * values that the activity writes.
     */
    private val store = Store(ctx)
    private val server = MockWebServer()

    // Before the activity starts, so the app reads the fake server from the store.
    @get:Rule(order = 0) val fake = object : ExternalResource() {
        override fun before() {
            server.dispatcher = object : Dispatcher() {
                // Routing is by path only, so the method is not checked. Login succeeds only when
                // the body holds the exact pair "password":"pw"; any other password gets a 401,
                // and the screen is expected to show that response's error text.
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/api/app/auth/register" -> MockResponse().setBody("""{"ok":true}""")
                    "/api/app/auth/login" -> if (request.body.readUtf8().contains(""""password":"pw"""")
                        ) MockResponse().setBody("""{"token":"t1","user":{"id":1,"email":"a@b.c","name":"Ann","lang":"en"}}""")
                        else MockResponse().setResponseCode(401).setBody("""{"error":"Wrong password"}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
            server.start()
            store.server = server.url("/").toString()
        }
        override fun after() = server.shutdown()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Requires a set-text action, so a plain Text showing the same words does not match.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The match is on the exact, whole text, and waitUntil throws if no node shows it within 5 s.
     */
    private fun waitText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The chat screen, known by its menu button. */
    private fun waitChat() = rule.waitUntil(5_000) {
        rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun registerThenLogIn() {
        click("Inscription")
        field("Ton nom").performTextInput("Ann")
        field("Email").performTextInput(" a@b.c ")
        field("Mot de passe").performTextInput("pw")
        click("Créer le compte")
        waitText("Compte créé — vérifiez votre email puis connectez-vous.")
        // takeRequest blocks until a request arrives, and the sequence discards recorded requests
        // until it reaches the register call.
        val sent = generateSequence { server.takeRequest() }.first { it.path == "/api/app/auth/register" }
        assertTrue(sent.body.readUtf8().contains(""""email":"a@b.c","password":"pw","name":"Ann""""))

        // Back on the login tab with the fields still filled in.
        click("Se connecter")
        // The password field still holds pw, so the fake answers with token t1 and a user whose
        // lang is en; the next lines read those values back from Store.
        rule.waitUntil(5_000) { store.token != null }
        waitChat()
        assertEquals("t1", store.token)
        assertEquals("en", store.lang)
        assertTrue(store.userJson!!.contains("Ann"))
    }

    @Test fun wrongPasswordAndUnreachableServerShowMessages() {
        field("Email").performTextInput("a@b.c")
        field("Mot de passe").performTextInput("nope")
        click("Se connecter")
        waitText("Wrong password")

        // A throwaway server is started only to get a free local URL and is then shut down, so the
        // next login hits a closed port and shows the connection-failure text rather than a server
        // error.
        store.server = MockWebServer().run { start(); url("/").toString().also { shutdown() } }
        click("Se connecter")
        waitText("Problème de connexion — vérifiez votre internet et réessayez.")
    }

    @Test fun longPressOnTitleOpensServerDialog() {
        rule.onNodeWithText("SOLVOLIX").performTouchInput { longClick() }
        val other = server.url("/other").toString()
        // The server field is the only editable node inside a dialog; replacement overwrites the
        // current URL rather than appending to it.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(other)
        rule.onNodeWithText("Save").performClick()
        assertEquals(other, store.server)
    }

    @Test fun googleOpensCustomTabAndReturnedLinkSignsIn() {
        click("Continuer avec Google")
        val tab = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertTrue(tab.dataString!!.startsWith("${store.server}/auth/google?app=1&state="))
        val state = tab.data!!.getQueryParameter("state")

        // The browser hands back solvolix://auth#token=…&state=… to the running activity; a link
        // without this sign-in's state is not taken.
        fun link(fragment: String) = rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("solvolix://auth#$fragment")))
        }
        link("token=foreign")
        link("token=foreign&state=other")
        rule.waitForIdle()
        // A link with no state and a link with another state both leave the token unset.
        assertNull(store.token)
        // The token is sent as g%2B1, and the check below expects g+1, so the plus must survive
        // decoding instead of turning into a space.
        link("token=g%2B1&state=$state")
        waitChat()
        assertEquals("g+1", store.token)
    }
}
