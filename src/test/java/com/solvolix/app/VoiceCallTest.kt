/*
 * Tests two call managers without audio hardware. LiveKitCallManager gets a room token from the
 * app API and then has the room check it at the returned URL, so only token "t1" can connect.
 * VoiceCallManager runs on Robolectric's speech recognizer and text-to-speech shadows. A
 * recognized phrase goes out through the send callback, and the test then feeds the agent's reply
 * or error back in. Each step idles the main looper so the manager's posted work runs before the
 * state is asserted.
 */
package com.solvolix.app

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Api
import com.solvolix.app.data.Store
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val store = Store(ctx)
    private val server = MockWebServer()

    /**
     * No dispatcher is set here; serve installs one for the LiveKit test.
     */
    @Before fun setUp() {
        server.start()
        store.server = server.url("/").toString()
        store.token = "session"
    }

    @After fun tearDown() = server.shutdown()

    /** Token endpoint handing out [token]; the room accepts only token "t1". */
    private fun serve(token: String) {
        server.dispatcher = object : Dispatcher() {
            // Matches the encoded path only, so the query string on the validate request does not
            // change which branch runs.
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/api/app/voice/token" -> MockResponse()
                    .setBody("""{"url":"${server.url("/rtc")}","token":"$token","room":"r1"}""")
                "/rtc/validate" -> if (request.requestUrl!!.queryParameter("token") == "t1")
                    MockResponse().setBody("""{"room":"r1","identity":"user-1"}""") else MockResponse().setResponseCode(401)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    /**
     * runBlocking supplies the scope the manager runs its work in.
     */
    @Test fun refusedRoomTokenFailsTheCall() = runBlocking {
        serve(token = "forged")
        val call = LiveKitCallManager(ctx, Api(store), store, this)
        // "forged" gets a 401 from validate, so start returns false and the call never becomes
        // active.
        assertFalse(call.start())
        assertFalse(call.state.value.active)
    }

    /** An on-device call whose recognized phrase was sent and awaits the agent's reply. */
    private fun awaitingReply(sent: MutableList<String>): VoiceCallManager {
        val service = ComponentName(ctx, "Recognizer")
        // Registers a service for RecognitionService.SERVICE_INTERFACE so a recognizer can be
        // created on this device.
        shadowOf(ctx.packageManager).addServiceIfNotPresent(service)
        shadowOf(ctx.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val call = VoiceCallManager(ctx, Api(store), store, MainScope(), { sent += it }, { false })
        // Idling after start lets the manager create its SpeechRecognizer, which the next lines
        // fetch as the latest instance.
        call.start()
        ShadowLooper.idleMainLooper()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("bonjour")) })
        ShadowLooper.idleMainLooper()
        // The phrase has been passed to the send callback and the manager now waits in
        // "processing".
        assertEquals("processing", call.state.value.phase)
        return call
    }

    @Test fun agentErrorRelistens() {
        val sent = mutableListOf<String>()
        val call = awaitingReply(sent)
        assertEquals(listOf("bonjour"), sent)
        // A null reply with an error string is handled as an agent error.
        call.onAgentReply(null, "boom")
        ShadowLooper.idleMainLooper()
        assertEquals("Erreur : boom", call.state.value.status)
        // Advances the looper clock two seconds, so the return to listening happens after a delay
        // rather than at once.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("listening", call.state.value.phase)
        call.end()
    }

    @Test fun replyWithoutVoiceEngineIsShownThenRelistens() {
        val call = awaitingReply(mutableListOf())
        // No text-to-speech engine finished initializing here, so the reply is only shown as the
        // transcript.
        call.onAgentReply("Salut", null)
        ShadowLooper.idleMainLooper()
        assertEquals("Salut", call.state.value.transcript)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("listening", call.state.value.phase)
        call.end()
    }

    @Test fun unmuteListensAgain() {
        val call = awaitingReply(mutableListOf())
        // Muting and then unmuting while processing restarts listening instead of leaving the call
        // stuck waiting for the reply.
        call.toggleMute()
        ShadowLooper.idleMainLooper()
        call.toggleMute()
        ShadowLooper.idleMainLooper()
        assertEquals("listening", call.state.value.phase)
        call.end()
    }

    @Test fun agentTextIsSpoken() {
        // Must be registered before the manager creates its TextToSpeech, so the French locale is
        // available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        val call = awaitingReply(mutableListOf())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Robolectric does not call the init listener by itself, so the test reports success by
        // hand.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
        call.onAgentReply("**Bonjour** à vous", null)
        ShadowLooper.idleMainLooper()
        // Markdown emphasis is stripped before speaking: "**Bonjour** à vous" becomes "Bonjour à
        // vous".
        assertEquals("Bonjour à vous", tts.lastSpokenText)
        call.end()
    }
}
