/*
 * Runs MainActivity on a w411dp-h891dp-xxhdpi screen under Robolectric against a MockWebServer
 * that answers by "METHOD path". The @Volatile fields are read on the server's thread, so a test
 * can change what the fake answers mid-run. The dispatcher logs every call with its body into seen
 * for later checks. Tests sign in through the French form, then drive the chat, drawer, settings
 * and call overlay, waiting on substring matches for up to 5 s, or up to 10 s with the clock
 * stepped by hand during calls.
 */
package com.solvolix.app

import android.Manifest
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Store
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** The chat screen against a fake server: sign in, send, switch and delete conversations. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ChatScreenTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(ctx)
    private val server = MockWebServer()
    /**
     * The server's thread writes this list and the test thread reads it, hence a copy-on-write
     * list; each entry has the form "METHOD path body".
     */
    private val seen = CopyOnWriteArrayList<String>()
    // Conversations the server holds.
    @Volatile private var convs = """[{"id":1,"title":"First chat"},{"id":2,"title":"Second chat"}]"""
    @Volatile private var voiceTokenStatus = 200
    @Volatile private var meStatus = 200
    @Volatile private var balance = 10

    @get:Rule(order = 0) val fake = object : ExternalResource() {
        override fun before() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // The path includes the query string, so the validate route is keyed as GET
                    // /rtc/validate?token=t1.
                    val call = "${request.method} ${request.path}"
                    // Reading the body drains it, so seen is the only place a test can find what
                    // was sent.
                    seen += call + " " + request.body.readUtf8()
                    return when (call) {
                        "POST /api/app/auth/login" -> MockResponse().setBody(
                            """{"token":"t1","user":{"id":1,"email":"a@b.c","name":"Ann","lang":"en"}}""")
                        "GET /api/app/me" -> MockResponse().setResponseCode(meStatus).setBody("""{"user":{"id":1,"email":"a@b.c","lang":"en","balance":$balance}}""")
                        "GET /api/app/models" -> MockResponse().setBody("""[{"id":"m1","name":"Model One"}]""")
                        "GET /api/app/conversations" -> MockResponse().setBody(convs)
                        "GET /api/app/devices" -> MockResponse().setBody("""{"devices":[]}""")
                        "GET /api/app/conversations/1/messages" -> MockResponse().setBody(
                            """[{"role":"user","content":"old question"},{"role":"assistant","content":"old answer"}]""")
                        "DELETE /api/app/conversations/2" -> { convs = """[{"id":1,"title":"First chat"}]"""; MockResponse().setBody("{}") }
                        "POST /api/app/chat/send" -> {
                            // After a send, the next conversation fetch lists only id 7, titled
                            // hello.
                            convs = """[{"id":7,"title":"hello"}]"""
                            // The deltas "Hi " and "there" join into Hi there. done charges 0.5
                            // while GET /me still reports 10, so the expected 9.50 credits come
                            // from the app subtracting the charge itself.
                            MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                                "data: {\"type\":\"delta\",\"text\":\"Hi \"}\n\n" +
                                "data: {\"type\":\"delta\",\"text\":\"there\"}\n\n" +
                                "data: {\"type\":\"done\",\"conversation_id\":7,\"charged\":0.5}\n\n")
                        }
                        "POST /api/app/voice/token" -> MockResponse().setResponseCode(voiceTokenStatus)
                            .setBody("""{"url":"${server.url("/rtc")}","token":"t1","room":"r1"}""")
                        "GET /rtc/validate?token=t1" -> MockResponse().setBody("""{"room":"r1","identity":"user-1"}""")
                        else -> MockResponse().setResponseCode(404)
                    }
                }
            }
            server.start()
            store.server = server.url("/").toString()
        }
        override fun after() = server.shutdown()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until "some node contains the text" equals present, so present = false waits for the
     * text to disappear.
     */
    private fun waitText(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * The first form uses French labels; once a user with lang en has signed in, later steps use
     * the English ones. awaitChat waits for Model One, a name that only the models route supplies.
     */
    private fun signIn(awaitChat: Boolean = true) {
        rule.onNode(hasText("Email") and hasSetTextAction()).performTextInput("a@b.c")
        rule.onNode(hasText("Mot de passe") and hasSetTextAction()).performTextInput("pw")
        rule.onNodeWithText("Se connecter").performClick()
        if (awaitChat) waitText("Model One")
    }

    /** A session the server refuses (401) leaves the chat screen for the sign-in screen. */
    @Test fun refusedSessionSignsOut() {
        // /me then answers 401 to the freshly issued token; the chat is not awaited because the
        // screen is expected to leave it.
        meStatus = 401
        signIn(awaitChat = false)
        rule.waitUntil(5_000) { seen.any { it.startsWith("GET /api/app/me") } } // signed in: the token is set
        // Sign-out shows up as the stored token being cleared.
        rule.waitUntil(5_000) { store.token == null }
        waitText("Sign in") // the user's language, English, stays
    }

    @Test fun signInSendAndSeeStreamedReply() {
        signIn()

        // The chat screen is expected to have a single editable node; onNode fails if several
        // nodes match.
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        rule.onNodeWithContentDescription("Send").performClick()
        waitText("Hi there")
        waitText("9.50 credits")
        assertTrue(seen.any { it.startsWith("POST /api/app/chat/send") && it.contains(""""message":"hello"""") })
    }

    /** After A signs out from Settings, B signs in and sees B's own balance and conversations only. */
    @Test fun nextUserSeesOnlyOwnChat() {
        signIn()
        waitText("10.00 credits")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("First chat").assertExists()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Sign out").performClick()
        waitText("Sign in")
        convs = "[]"; balance = 20 // the server now answers for B
        rule.onNode(hasText("Email") and hasSetTextAction()).performTextInput("b@b.c")
        rule.onNode(hasText("Password") and hasSetTextAction()).performTextInput("pw")
        rule.onNodeWithText("Sign in").performClick()
        // 20.00 can only come from the changed balance, so a balance cached from A would fail
        // here.
        waitText("20.00 credits")
        rule.onNodeWithContentDescription("Menu").performClick()
        // convs is now an empty list, so A's First chat must be gone from the drawer.
        waitText("First chat", present = false)
    }

    @Test fun drawerSwitchesAndDeletesConversations() {
        signIn()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("First chat").performClick()
        waitText("old answer")
        rule.onNodeWithContentDescription("Menu").performClick()
        // A new chat shows the empty-state prompt instead of conversation 1's messages.
        rule.onNodeWithText("New chat").performClick()
        waitText("Ask for anything")

        rule.onNodeWithContentDescription("Menu").performClick()
        // Picks the delete icon inside Second chat's row, then the Delete button of the confirm
        // dialog. The DELETE handler drops id 2 from convs, so the refreshed list no longer has
        // it.
        rule.onNode(hasContentDescription("Delete") and hasAnyAncestor(hasText("Second chat"))).performClick()
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitText("Second chat", present = false)
        assertTrue(seen.any { it.startsWith("DELETE /api/app/conversations/2") })
    }

    private fun startCall() {
        // Granted through Robolectric's shadow application, so the app's RECORD_AUDIO check
        // succeeds.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn()
        // The call overlay's blob animates forever, so Compose never idles: the clock is driven by hand.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Voice call").performClick()
    }

    /**
     * Each poll steps the paused clock by 100 ms, so animations and delayed work move forward
     * while the real-time budget stays at 10 s.
     */
    private fun callWait(present: Boolean = true, done: () -> Boolean) = rule.waitUntil(10_000) {
        rule.mainClock.advanceTimeBy(100)
        done() == present
    }
    /**
     * Content descriptions are matched as well, because the call controls Mute, Unmute and End
     * call are found by description.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text))
        .fetchSemanticsNodes().isNotEmpty()

    @Test fun callFromChatConnectsMutesUnmutesAndEnds() {
        startCall()
        callWait { shown("Listening… speak now") }
        assertTrue(seen.any { it.startsWith("GET /rtc/validate") }) // through LiveKit
        rule.onNodeWithContentDescription("Mute").performClick()
        callWait { shown("Unmute") }
        rule.onNodeWithContentDescription("Unmute").performClick()
        callWait { shown("Listening… speak now") }
        rule.onNodeWithContentDescription("End call").performClick()
        // The overlay counts as closed once no End call node is left.
        callWait(present = false) { shown("End call") }
    }

    /** With no usable LiveKit token the on-device call runs and hears the chat's replies until it ends. */
    @Test fun callWithoutTokenFallsBackToOnDeviceCall() {
        // The token request fails with 503, so no LiveKit credentials are available.
        voiceTokenStatus = 503
        startCall()
        // Fetched from the activity's own ViewModelStore, so this is the same instance the screen
        // uses.
        val vm = ViewModelProvider(rule.activity)[ChatViewModel::class.java]
        callWait { vm.voiceHook != null && shown("End call") }
        rule.onNodeWithContentDescription("End call").performClick()
        callWait(present = false) { shown("End call") }
        // Ending the on-device call clears the hook it set.
        assertNull(vm.voiceHook)
    }
}
