/*
 * Starts MainActivity signed in against a MockWebServer that an order-0 rule sets up before
 * launch, then opens Settings from the drawer. It covers language switching, the memory and skills
 * screens, sign-out, and memory deletion. The dispatcher logs each request as method, path and
 * body, answers every POST or DELETE with an empty object, and serves memory entries with a status
 * a test can set. Tests check that log through waitCall, polling because requests arrive on server
 * threads.
 */
package com.solvolix.app

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Store
import java.util.Collections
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
import org.robolectric.annotation.Config

/** Drawer → Settings → Memory, as a signed-in user runs them against a fake server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsMemoryTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(ctx)
    private val server = MockWebServer()
    private var memoryStatus = 200
    /**
     * Synchronized because dispatcher threads append while the test thread reads.
     */
    private val calls = Collections.synchronizedList(mutableListOf<String>()) // "METHOD path body"

    // Before the activity starts, so the app reads the fake server and the session from the store.
    @get:Rule(order = 0) val fake = object : ExternalResource() {
        override fun before() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // trim drops the trailing space a body-less GET leaves, so "GET
                    // /api/app/agent/skills" matches exactly.
                    calls += "${request.method} ${request.path} ${request.body.readUtf8()}".trim()
                    return when {
                        // The method is checked before the path, so DELETE /api/app/memory gets
                        // "{}" instead of the entry list.
                        request.method == "DELETE" || request.method == "POST" -> MockResponse().setBody("{}")
                        // One entry has only created_at, one also has updated_at, and one has no
                        // dates.
                        request.path == "/api/app/memory" -> MockResponse().setResponseCode(memoryStatus).setBody("""{"entries":[
                            {"id":1,"category":"facts","text":"Likes tea","created_at":"2026-07-09 14:32"},
                            {"id":2,"category":"identity","text":"Named Ann","created_at":"2026-01-02","updated_at":"2026-03-04 10:00"},
                            {"id":3,"category":"hobbies","text":"Plays chess"}]}""")
                        request.path == "/api/app/agent/skills" -> MockResponse().setBody("""{"skills":[]}""")
                        else -> MockResponse().setResponseCode(404)
                    }
                }
            }
            server.start()
            store.server = server.url("/").toString()
            store.token = "t1"
        }
        override fun after() = server.shutdown()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * With present = false, it waits for the text to disappear.
     */
    private fun waitText(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }
    /**
     * Exact match against a logged line, body included.
     */
    private fun waitCall(call: String) = rule.waitUntil(5_000) { call in calls }
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * The confirm button shares its label with the button that opened the dialog, so the search is
     * limited to nodes inside a dialog.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun openSettings() {
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Menu").performClick()
        click("Réglages")
    }

    @Test fun languageSwitchesAtOnceMemoryAndSkillsOpenSignOutLogsOut() {
        openSettings()
        // The switch takes effect at once: the UI turns English, the Store holds "en", and the
        // server is told.
        click("English")
        rule.onNodeWithText("Settings").assertExists()
        assertEquals("en", store.lang)
        waitCall("""POST /api/app/lang {"lang":"en"}""")

        click("Memory")
        waitText("SOLVOLIX's memory")
        rule.onNodeWithContentDescription("Back").performClick()
        click("Skills")
        waitCall("GET /api/app/agent/skills")
        rule.onNodeWithContentDescription("Back").performClick()

        click("Sign out")
        // Signing out returns to the sign-in screen, clears the stored token, and posts to logout.
        waitText("Sign in")
        assertNull(store.token)
        // Matches by prefix, so the logout body does not need to be known.
        assertTrue(calls.any { it.startsWith("POST /api/app/auth/logout") })
    }

    @Test fun memoryGroupsEntriesDeletesOneAndClearsAll() {
        openSettings()
        click("Mémoire")
        waitText("Likes tea")
        // Known categories in their fixed order, then unknown ones; dates in the user's language.
        assertTrue(top("Identité") < top("Faits") && top("Faits") < top("Hobbies"))
        // The second entry shows its update day rather than its creation day, and neither shows a
        // time.
        rule.onNodeWithText("4 mars 2026").assertExists()
        rule.onNodeWithText("9 juil. 2026").assertExists()

        // Delete icons follow the display order: Named Ann, Likes tea, Plays chess.
        rule.onAllNodesWithContentDescription("Supprimer")[1].performClick()
        inDialog("Supprimer").performClick()
        waitText("Likes tea", present = false)
        rule.onNodeWithText("Named Ann").assertExists()

        click("Tout effacer")
        inDialog("Tout effacer").performClick()
        waitText("Aucun souvenir pour l'instant.")
        // In order: the single delete, then clear-all, both answered "{}" by the method rule.
        assertEquals(listOf("DELETE /api/app/memory/1", "DELETE /api/app/memory"), calls.filter { it.startsWith("DELETE") })
    }

    @Test fun failedMemoryLoadShowsRetry() {
        // The first load fails, so retry appears; resetting the status before the click lets the
        // reload succeed.
        memoryStatus = 500
        openSettings()
        click("Mémoire")
        waitText("Réessayer")
        memoryStatus = 200
        click("Réessayer")
        waitText("Likes tea")
    }
}
