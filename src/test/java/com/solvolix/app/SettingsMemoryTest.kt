package com.solvolix.app

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Store
import com.solvolix.app.ui.LocalLang
import com.solvolix.app.ui.MemoryScreen
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsMemoryTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    // createComposeRule's host, which the app's manifest does not declare.
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() { shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java)) }
    }
    @get:Rule(order = 1) val rule = createComposeRule()
    private val store = Store(ctx)
    private val server = MockWebServer()
    private var memoryStatus = 200
    private val deleted = mutableListOf<String>()

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.method == "DELETE" -> MockResponse().setBody("{}").also { deleted += request.path!! }
                request.path == "/api/app/memory" -> MockResponse().setResponseCode(memoryStatus).setBody("""{"entries":[
                    {"id":1,"category":"facts","text":"Likes tea","created_at":"2026-07-09 14:32"},
                    {"id":2,"category":"identity","text":"Named Ann","created_at":"2026-01-02","updated_at":"2026-03-04 10:00"},
                    {"id":3,"category":"hobbies","text":"Plays chess"}]}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        store.server = server.url("/").toString()
        store.token = "t1"
    }

    @After fun tearDown() = server.shutdown()

    private fun waitText(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun memoryGroupsEntriesDeletesOneAndClearsAll() {
        rule.setContent { CompositionLocalProvider(LocalLang provides "en") { MemoryScreen(store) {} } }
        waitText("Likes tea")
        // Known categories in their fixed order, then unknown ones; dates in the user's language.
        assertTrue(top("Identity") < top("Facts") && top("Facts") < top("Hobbies"))
        rule.onNodeWithText("Mar 4, 2026").assertExists()
        rule.onNodeWithText("Jul 9, 2026").assertExists()

        // Delete icons follow the display order: Named Ann, Likes tea, Plays chess.
        rule.onAllNodesWithContentDescription("Delete")[1].performClick()
        inDialog("Delete").performClick()
        waitText("Likes tea", present = false)
        rule.onNodeWithText("Named Ann").assertExists()

        rule.onNodeWithText("Clear everything").performClick()
        inDialog("Clear everything").performClick()
        waitText("Nothing remembered yet.")
        assertEquals(listOf("/api/app/memory/1", "/api/app/memory"), deleted)
    }

    @Test fun failedMemoryLoadShowsRetry() {
        memoryStatus = 500
        rule.setContent { MemoryScreen(store) {} }
        waitText("Réessayer")
        memoryStatus = 200
        rule.onNodeWithText("Réessayer").performClick()
        waitText("Likes tea")
    }
}
