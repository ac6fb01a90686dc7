/*
 * Exercises ChatViewModel with no UI against a MockWebServer. routes maps "METHOD path" to a JSON
 * body, chat/send and device/send hand out queued event streams, and upload is one settable
 * response. Any other GET fails with 500 {"error":"boom"}, and any other method gets 200 {}. Each
 * view model has its own ViewModelStore, which is cleared after the test, and it is handed out
 * only once its models have loaded. Results land on the main looper, so until() idles
 * Robolectric's looper in a loop, and hits keeps every request body for the checks.
 */
package com.solvolix.app

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Store
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The chat jobs through ChatViewModel against a local fake server. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val server = MockWebServer()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val store = Store(app)
    /**
     * These stores are cleared in tearDown, so each view model's onCleared runs after its test.
     */
    private val owners = mutableListOf<ViewModelStore>()

    // Server side: answers by "METHOD path"; chat/send and device/send take their streams in order.
    private val routes = ConcurrentHashMap<String, String>()
    /**
     * Polled once per chat send; when the queue is empty, a send gets a bare done event.
     */
    private val chatStreams = ConcurrentLinkedQueue<MockResponse>()
    /**
     * Unlike chatStreams this queue has no default, so tests queue a stream before any PC send.
     */
    private val deviceStreams = ConcurrentLinkedQueue<MockResponse>()
    /**
     * Holds pairs of key and body in arrival order. bodyOf takes the list's lock because filtering
     * iterates the list while the server thread may still be adding to it.
     */
    private val hits = java.util.Collections.synchronizedList(mutableListOf<Pair<String, String>>())
    private val slow = ConcurrentHashMap.newKeySet<String>() // routes answered 300 ms late
    @Volatile private var upload: MockResponse? = null

    /**
     * Frames each event as one data line plus a blank line, so sse("a", "b") yields "data:
     * a\n\ndata: b\n\n".
     */
    private fun sse(vararg events: String) = MockResponse()
        .setHeader("Content-Type", "text/event-stream")
        .setBody(events.joinToString("") { "data: $it\n\n" })

    /**
     * Seeds answers for the fetches made at start-up and sets a token, so the view model starts
     * signed in.
     */
    @Before fun setUp() {
        routes += mapOf(
            "GET /api/app/models" to """[{"id":"m1","name":"M1"},{"id":"m2","name":"M2"}]""",
            "GET /api/app/me" to """{"user":{"id":1,"email":"a@b.c","balance":10.0}}""",
            "GET /api/app/conversations" to "[]",
            "GET /api/app/devices" to """{"devices":[]}""",
            "GET /api/app/device/permissions/mine" to """{"permissions":[]}""",
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = "${request.method} ${request.path}"
                hits += key to request.body.readUtf8()
                return when {
                    key == "POST /api/app/chat/send" -> chatStreams.poll() ?: sse("""{"type":"done"}""")
                    key == "POST /api/app/device/send" -> deviceStreams.poll()!!
                    key == "POST /api/app/upload" -> upload!!
                    else -> routes[key]?.let {
                        // Keys in slow get their body 300 ms late, which lets a test make an
                        // earlier request's answer arrive after a later one.
                        MockResponse().setBody(it).setBodyDelay(if (key in slow) 300L else 0L, TimeUnit.MILLISECONDS) }
                        ?: MockResponse().setResponseCode(if (key.startsWith("GET")) 500 else 200)
                            .setBody(if (key.startsWith("GET")) """{"error":"boom"}""" else "{}")
                }
            }
        }
        server.start()
        store.server = server.url("/").toString()
        store.token = "tok"
    }

    @After fun tearDown() { owners.forEach { it.clear() }; server.shutdown() }

    /**
     * Returns only once models are loaded, so each test starts from a view model whose start-up
     * model fetch is done.
     */
    private fun newVm(): ChatViewModel = ViewModelStore().also { owners += it }.let {
        ViewModelProvider(it, ChatViewModelFactory(store, app))[ChatViewModel::class.java]
    }.also { vm -> until { vm.s.value.models.isNotEmpty() } }

    // Bounded wait: runs the main looper until the condition holds.
    private fun until(cond: () -> Boolean) {
        // Idles the looper first, then checks the condition; 500 rounds with 10 ms sleeps give at
        // least 5 s before failing.
        repeat(500) { ShadowLooper.idleMainLooper(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("condition not met in time")
    }

    private fun bodyOf(key: String) = synchronized(hits) { hits.filter { it.first == key }.map { it.second } }
    private fun ChatViewModel.last() = s.value.messages.last()
    // Every state the screen would see, in order.
    private fun ChatViewModel.record() = mutableListOf<ChatState>().also { seen ->
        CoroutineScope(Dispatchers.Unconfined).launch { s.collect { seen += it } }
    }

    @Test fun sendStreamsReplyThenDoneSetsConversationAndBalance() {
        val vm = newVm()
        // Recording starts before send, so the intermediate states are captured and not just the
        // final one.
        val seen = vm.record()
        // The refresh that follows done will list conversation 7, which the wait below relies on.
        routes["GET /api/app/conversations"] = """[{"id":7,"title":"hi"}]"""
        // Traced through the stream: thinking sets hmm, tool_start shows search as the activity,
        // the deltas build Hel and then Hello, and tool_done clears the activity. done sets
        // conversation 7 and charges 1.5, so the balance becomes 10.0 − 1.5 = 8.5.
        chatStreams += sse("""{"type":"thinking","text":"hmm"}""", """{"type":"tool_start","tool":"search"}""",
            """{"type":"delta","text":"Hel"}""", """{"type":"tool_done"}""", """{"type":"delta","text":"lo"}""",
            """{"type":"done","conversation_id":7,"charged":1.5}""")
        vm.send("hi")
        // send adds the user message and a streaming assistant placeholder before any network
        // reply arrives.
        assertEquals(listOf("user", "assistant"), vm.s.value.messages.map { it.role })
        assertTrue(vm.s.value.streaming && vm.last().streaming)
        until { vm.s.value.conversations.any { it.id == 7 } }
        val a = vm.last()
        assertEquals("Hello", a.content); assertEquals("hmm", a.thinking)
        assertFalse(a.streaming || vm.s.value.streaming); assertNull(a.activity)
        assertTrue(seen.any { it.messages.lastOrNull()?.content == "Hel" })
        assertTrue(seen.any { it.messages.lastOrNull()?.activity == "search" })
        assertEquals(7, vm.s.value.convId); assertEquals(8.5, vm.s.value.balance, 0.001)
        // The first message in a new chat carries no conversation_id.
        assertTrue(bodyOf("POST /api/app/chat/send").single().let { "\"message\":\"hi\"" in it && "conversation_id" !in it })
    }

    @Test fun stopCancelsTheStream() {
        val vm = newVm()
        val first = "data: {\"type\":\"delta\",\"text\":\"Hi\"}\n\n"
        // Throttling lets exactly the first event's bytes through and holds the rest for 300 ms,
        // so stop() lands between the delta and done.
        chatStreams += sse("""{"type":"delta","text":"Hi"}""", """{"type":"done","charged":1}""")
            .throttleBody(first.length.toLong(), 300, TimeUnit.MILLISECONDS)
        vm.send("go")
        until { vm.last().content == "Hi" }
        vm.stop()
        assertFalse(vm.s.value.streaming || vm.last().streaming)
        repeat(60) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } // past the held-back "done"
        // The balance is still 10.0 because the charge of 1 in the done event was never applied
        // after stop.
        assertEquals(10.0, vm.s.value.balance, 0.0) // the rest of the stream was never read
        assertNull(vm.last().error)
    }

    @Test fun streamEndingWithoutDoneStillEndsTheReply() {
        val vm = newVm()
        chatStreams += sse("""{"type":"delta","text":"par"}""")
        vm.send("x")
        until { !vm.s.value.streaming }
        assertFalse(vm.last().streaming)
        assertEquals("par", vm.last().content)
    }

    @Test fun attachmentGoesWithTheSendAndASendTypedDuringUploadWaitsForIt() {
        val vm = newVm()
        val f = File(app.cacheDir, "a.txt").apply { writeText("x") }
        upload = MockResponse().setBody("""{"kind":"document","name":"notes.txt","text":"body"}""")
        vm.attach(f, "text/plain")
        until { vm.s.value.attachment != null }
        vm.send("sum")
        // The attachment moves onto the user message by name and leaves the composer empty.
        assertEquals("notes.txt", vm.s.value.messages.first().attach_name)
        assertNull(vm.s.value.attachment)
        until { !vm.s.value.streaming }
        // A document upload is sent inline as its name and extracted text.
        assertTrue("\"document\":{\"name\":\"notes.txt\",\"text\":\"body\"" in bodyOf("POST /api/app/chat/send").single())

        // The 300 ms delay keeps this upload running when send is called, so the send is queued
        // and goes out once the image path arrives.
        upload = MockResponse().setBody("""{"kind":"image","name":"a.png","path":"/uploads/a.png"}""")
            .setBodyDelay(300, TimeUnit.MILLISECONDS)
        vm.attach(f, "image/png")
        vm.send("look")
        assertTrue(vm.s.value.sendQueued)
        until { vm.s.value.messages.any { it.image_path == "/uploads/a.png" } }
        assertFalse(vm.s.value.sendQueued)
        until { bodyOf("POST /api/app/chat/send").size == 2 }
        assertTrue("\"image\":\"/uploads/a.png\"" in bodyOf("POST /api/app/chat/send")[1])
    }

    @Test fun failedUploadPutsTheTypedTextBack() {
        val vm = newVm()
        // Delayed so that send is called while the upload is still running and has to wait for its
        // failure.
        upload = MockResponse().setResponseCode(500).setBody("""{"error":"too big"}""")
            .setBodyDelay(200, TimeUnit.MILLISECONDS)
        vm.attach(File(app.cacheDir, "b.txt").apply { writeText("x") }, "text/plain")
        vm.send("keep me")
        until { vm.s.value.inputRestore != null }
        assertEquals("keep me", vm.s.value.inputRestore)
        // The server's error text is shown after an Upload: prefix, and no message is added.
        assertEquals("Upload: too big", vm.s.value.error)
        assertTrue(vm.s.value.messages.isEmpty())
        vm.consumeInputRestore(); assertNull(vm.s.value.inputRestore)
    }

    @Test fun pendingArtifactIsSettledByTheJobsPoll() {
        val vm = newVm()
        // A video artifact with status pending and job 42; GET /jobs already reports job 42 as
        // succeeded.
        chatStreams += sse("""{"type":"tool_done","artifact":{"type":"video","status":"pending","job_id":42}}""",
            """{"type":"done"}""")
        routes["GET /api/app/jobs"] = """[{"id":42,"kind":"video","status":"succeeded"}]"""
        vm.send("make a clip")
        until { !vm.s.value.streaming }
        assertEquals("pending", vm.last().artifacts!!.single().status)
        // Advances the looper's clock by 3 s so the delayed jobs poll can run. The poll sets the
        // status to succeeded and builds the URL /app/media/42 from the job id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        until { vm.last().artifacts!!.single().status == "succeeded" }
        assertEquals("/app/media/42", vm.last().artifacts!!.single().url)
    }

    @Test fun choiceAndPlanStepAreRecordedAndSentEvenDuringAReply() {
        val vm = newVm()
        chatStreams += sse("""{"type":"choices","prompt":"Pick","options":[{"label":"A","value":"alpha"}]}""",
            """{"type":"plan","title":"P","steps":[{"label":"Build","action":"build"}]}""", """{"type":"done"}""")
        // A second, delayed stream answers the choice, so a reply is still streaming when the plan
        // step is clicked.
        chatStreams += sse("""{"type":"done","content":"ok"}""").setBodyDelay(300, TimeUnit.MILLISECONDS)
        vm.send("go")
        until { !vm.s.value.streaming }
        assertEquals(listOf("choices", "plan"), vm.last().ui_events!!.map { it.type })
        // The arguments, as the checks below show, are message 1, its event 0 (the choices),
        // option 0, and the value to send.
        vm.clickChoice(1, 0, 0, "alpha")
        assertEquals(setOf(0), vm.s.value.messages[1].uiAnswered)
        assertEquals(mapOf(0 to 0), vm.s.value.messages[1].uiChosen)
        assertTrue(vm.s.value.streaming) // "alpha" is being answered: the step waits for its done
        // Event 1 is the plan and this is step 0. The step is marked running at once, but do step:
        // build is sent only after alpha's reply is done, which the user-message order below
        // confirms.
        vm.clickPlanStep(1, 1, 0, "build")
        assertEquals(0, vm.s.value.messages[1].uiRunningStep)
        until { vm.s.value.messages.any { it.role == "user" && it.content == "do step: build" } }
        assertEquals(listOf("go", "alpha", "do step: build"),
            vm.s.value.messages.filter { it.role == "user" }.map { it.content })
    }

    @Test fun pcConversationFallsBackToTheCloudWhenNotOnThePc() {
        // workspace_device marks conversation 5 as a PC conversation, which shows up in pcConvIds.
        routes["GET /api/app/conversations"] = """[{"id":5,"workspace_device":1}]"""
        routes["GET /api/app/conversations/5/messages"] = "[]"
        val vm = newVm()
        until { 5 in vm.s.value.pcConvIds }
        vm.openConv(5)
        until { !vm.s.value.loading }
        upload = MockResponse().setBody("""{"kind":"document","name":"notes.txt","text":"body"}""")
        vm.attach(File(app.cacheDir, "c.txt").apply { writeText("x") }, "text/plain")
        until { vm.s.value.attachment != null }
        // The PC answers that the conversation is not its own, and the view model then resends to
        // the cloud chat route with the same conversation id.
        deviceStreams += sse("""{"type":"error","error":"not a PC conversation"}""")
        chatStreams += sse("""{"type":"delta","text":"cloud"}""", """{"type":"done"}""")
        vm.send("ls")
        until { !vm.s.value.streaming }
        assertTrue("\"conversation_id\":5" in bodyOf("POST /api/app/device/send").single())
        // The cloud resend carries the attachment that the PC send went without.
        assertTrue(bodyOf("POST /api/app/chat/send").single().let {
            "\"conversation_id\":5" in it && "\"document\":{\"name\":\"notes.txt\"" in it })
        assertEquals("cloud", vm.last().content); assertNull(vm.last().error)
        // The fallback is reported through the general error field with remoteNoticeText(), while
        // the reply itself carries no error.
        assertEquals(vm.remoteNoticeText(), vm.s.value.error)
        vm.send("again") // now cloud-only: no second try on the PC
        until { bodyOf("POST /api/app/chat/send").size == 2 && !vm.s.value.streaming }
        // There is still only one device send: after the fallback, conversation 5 goes straight to
        // the cloud.
        assertEquals(1, bodyOf("POST /api/app/device/send").size)
    }

    @Test fun pcOfflineKeepsTheTextForACloudRetry() {
        routes["GET /api/app/conversations"] = """[{"id":5,"workspace_device":1}]"""
        routes["GET /api/app/conversations/5/messages"] = "[]"
        val vm = newVm()
        vm.openConv(5)
        until { !vm.s.value.loading }
        // pc_offline puts the message PC off at the start of the reply's error and stores the
        // typed text in offlineRetry.
        deviceStreams += sse("""{"type":"error","error":"pc_offline","message":"PC off"}""")
        vm.send("ls")
        until { vm.s.value.offlineRetry != null }
        assertEquals("ls", vm.s.value.offlineRetry)
        assertFalse(vm.s.value.streaming || vm.last().streaming)
        assertTrue(vm.last().error!!.startsWith("PC off\n"))
        // Retrying clears offlineRetry and sends ls to the cloud as a new chat without
        // conversation_id, and the chat still holds a single ls user message.
        vm.retryInCloud()
        assertNull(vm.s.value.offlineRetry)
        until { !vm.s.value.streaming }
        assertTrue(bodyOf("POST /api/app/chat/send").single().let { "\"message\":\"ls\"" in it && "conversation_id" !in it })
        assertEquals(listOf("ls"), vm.s.value.messages.filter { it.role == "user" }.map { it.content })
    }

    @Test fun taskMarksThePcAndThePermissionPromptIsShownAnsweredAndCleared() {
        routes["GET /api/app/conversations"] = """[{"id":8}]"""
        routes["GET /api/app/conversations/8/messages"] = "[]"
        routes["GET /api/app/device/permissions/mine"] = """{"permissions":[{"id":3,"request":{"tool":"shell"}}]}"""
        val vm = newVm()
        vm.openConv(8)
        until { !vm.s.value.loading }
        // Conversation 8 has no workspace_device yet, so it is not a PC conversation until a task
        // event marks it.
        assertFalse(8 in vm.s.value.pcConvIds)
        // head covers the first two events. Throttling to that size holds the rest for 300 ms, so
        // a recorded state shows permission 3 before permission_decided clears it.
        val head = "data: {\"type\":\"task\",\"device\":\"MyPC\"}\n\ndata: {\"type\":\"permission\"}\n\n"
        chatStreams += sse("""{"type":"task","device":"MyPC"}""", """{"type":"permission"}""",
            """{"type":"permission_decided","permission_id":3}""", """{"type":"done"}""")
            .throttleBody(head.length.toLong(), 300, TimeUnit.MILLISECONDS)
        val seen = vm.record()
        vm.send("clean my desktop")
        until { !vm.s.value.streaming }
        // The pending permission with id 3 can only come from the permissions/mine route, so the
        // permission event made the view model fetch it.
        assertTrue(seen.any { it.pendingPermission?.id == 3 && it.remoteDevice == "MyPC" })
        assertTrue(8 in vm.s.value.pcConvIds)
        assertNull(vm.s.value.pendingPermission) // cleared by permission_decided

        routes["GET /api/app/device/permissions/mine"] = """{"permissions":[{"id":4}]}"""
        vm.fetchPermissionsNow()
        until { vm.s.value.pendingPermission?.id == 4 }
        // Denying clears the prompt at once. The decide route has no entry, so the fake answers
        // the POST with 200 {}.
        vm.decidePermission(false)
        assertNull(vm.s.value.pendingPermission)
        until { bodyOf("POST /api/app/device/permission/4/decide").isNotEmpty() }
        assertTrue("\"allow\":false" in bodyOf("POST /api/app/device/permission/4/decide").single())
    }

    @Test fun remoteToggleReachesTheFirstOnlinePcOrSaysThereIsNone() {
        val vm = newVm()
        vm.setRemoteGlobal(true)
        // With no devices listed, the toggle leaves a notice and sends no request, as the single
        // body checked later confirms.
        assertTrue(vm.s.value.remoteNotice!!.startsWith("Aucun PC"))
        vm.dismissRemoteNotice()
        // The phone is skipped and the windows PC has no online flag, so the first online PC is id
        // 3.
        routes["GET /api/app/devices"] = """{"devices":[{"id":1,"kind":"phone","online":true},
            {"id":2,"kind":"windows"},{"id":3,"kind":"mac","online":true}]}"""
        vm.refreshDevices()
        until { vm.s.value.devices.size == 3 }
        routes["POST /api/app/device/remote"] = """{"ok":true,"device":{"id":3,"kind":"mac","online":true,"remote_enabled":true}}"""
        routes["GET /api/app/devices"] = """{"devices":[{"id":3,"kind":"mac","online":true,"remote_enabled":true}]}"""
        vm.setRemoteGlobal(true)
        until { bodyOf("POST /api/app/device/remote").isNotEmpty() && !vm.s.value.remoteBusy }
        assertEquals("""{"device_id":3,"enabled":true}""", bodyOf("POST /api/app/device/remote").single())
        assertTrue(vm.s.value.remoteGlobal && store.remoteGlobal)
        assertNull(vm.s.value.remoteNotice)
    }

    @Test fun conversationsOpenRefreshDeleteModelPersistsAndErrorDismisses() {
        routes["GET /api/app/conversations"] = """[{"id":3,"title":"Old"}]"""
        routes["GET /api/app/conversations/3/messages"] = """[{"role":"user","content":"q"},{"role":"assistant","content":"a"}]"""
        val vm = newVm()
        // On a fresh Store the first model, m1, is selected.
        assertEquals("m1", vm.s.value.modelId)
        vm.setModel("m2")
        // A new view model on the same Store reads m2 back, so the choice is saved.
        assertEquals("m2", newVm().s.value.modelId)

        vm.openConv(3)
        until { !vm.s.value.loading }
        assertEquals(listOf("q", "a"), vm.s.value.messages.map { it.content })
        // Conversation 4's late answer does not overwrite conversation 3, opened after it.
        routes["GET /api/app/conversations/4/messages"] = """[{"role":"user","content":"late"}]"""
        slow += "GET /api/app/conversations/4/messages"
        // Conversation 4's messages arrive 300 ms late, after conversation 3's answer, and must be
        // dropped because 3 was opened last.
        vm.openConv(4); vm.openConv(3)
        until { !vm.s.value.loading }
        repeat(60) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } // past the held-back answer
        assertEquals(listOf("q", "a"), vm.s.value.messages.map { it.content })
        routes["GET /api/app/conversations"] = """[{"id":4},{"id":3,"title":"Old"}]"""
        vm.refreshConversations()
        until { vm.s.value.conversations.size == 2 }
        routes["GET /api/app/conversations"] = """[{"id":4}]"""
        // DELETE has no route and gets 200 {}; deleting the open conversation clears convId and
        // its messages.
        vm.deleteConv(3)
        until { vm.s.value.conversations.size == 1 }
        assertEquals(1, bodyOf("DELETE /api/app/conversations/3").size)
        assertNull(vm.s.value.convId); assertTrue(vm.s.value.messages.isEmpty())

        vm.openConv(99) // the server answers 500 {"error":"boom"}
        until { vm.s.value.error != null }
        assertEquals("boom", vm.s.value.error)
        vm.dismissError(); assertNull(vm.s.value.error)
    }
}
