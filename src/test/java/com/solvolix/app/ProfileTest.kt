/*
 * Launches MainActivity and goes through the drawer to the profile screen. An order-0 rule has
 * already pointed the Store at a MockWebServer and set a token before the activity starts. The
 * fake serves the profile and devices endpoints. The profile body interpolates the mutable name
 * and counts each load, so the test can change the name, press refresh, and check both the new
 * name and a second request.
 */
package com.solvolix.app

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Store
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProfileTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(ctx)
    private val server = MockWebServer()
    /**
     * Read each time the profile is served, so a change shows up on the next load.
     */
    private var name = "Ann"
    /**
     * Incremented on the server's dispatch thread; the test reads it only after the UI has shown
     * the reloaded name.
     */
    private var profileLoads = 0

    // Before the activity starts, so the app reads the fake server and the session from the store.
    @get:Rule(order = 0) val fake = object : ExternalResource() {
        override fun before() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/api/app/profile" -> MockResponse().setBody("""{"user":{"id":1,"email":"ann@x.io","name":"$name"},
                        "balance":12.5,"subscription":[{"status":"active","expires_at":"2026-08-01","name_fr":"Pro FR","name_en":"Pro"}],
                        "usage":{"credits_used":3.25,"messages":42,"creations":7}}""").also { profileLoads++ }
                    "/api/app/devices" -> MockResponse().setBody("""{"devices":[{"id":5,"name":"Ann-PC","kind":"windows",
                        "online":false,"last_seen":"2026-07-09 14:32","remote_enabled":true}]}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
            server.start()
            store.server = server.url("/").toString()
            store.token = "t1"
        }
        // Runs after the activity rule has finished, because order 0 wraps order 1.
        override fun after() = server.shutdown()
    }
    /**
     * Launches only after the fake's before() has run, so the first screen already sees a session.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsProfileAndDevicesRefreshesAndOpensDashboard() {
        // The drawer's Profile row.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Profil").performClick()
        // Waits for the device name, which comes from the separate devices request, so both loads
        // are done.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Ann-PC").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Ann").assertExists()
        rule.onNodeWithText("ann@x.io").assertExists()
        // Formats the balance in the JVM's default locale, so the expected decimal separator
        // matches the app's.
        rule.onNodeWithText("%.2f crédits".format(12.5)).assertExists()
        rule.onNodeWithText("Pro FR").assertExists()
        // The status, then the expiry rendered as day, French month name and year.
        rule.onNodeWithText("active · expire le 1 août 2026").assertExists()
        rule.onNodeWithText("Messages : 42").assertExists()
        // The kind, the abbreviated last-seen day, and the remote-control flag, joined by " · ".
        rule.onNodeWithText("windows · Vu le 9 juil. 2026 · Contrôle à distance activé").assertExists()

        name = "Ann B"
        rule.onNodeWithContentDescription("Rafraîchir").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Ann B").fetchSemanticsNodes().isNotEmpty() }
        // Two loads: the first one and the refresh.
        assertEquals(2, profileLoads)

        rule.onNodeWithText("Ouvrir le tableau de bord complet").performClick()
        // The dashboard opens as an intent whose data is the server plus /dashboard.
        assertEquals("${store.server}/dashboard", shadowOf(ctx).nextStartedActivity.dataString)
    }
}
