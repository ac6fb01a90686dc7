package com.solvolix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvolix.app.data.Api
import com.solvolix.app.data.Artifact
import com.solvolix.app.data.Conversation
import com.solvolix.app.data.DeviceInfo
import com.solvolix.app.data.DevicePermission
import com.solvolix.app.data.Message
import com.solvolix.app.data.PendingAttachment
import com.solvolix.app.data.Store
import com.solvolix.app.data.ToolEntry
import com.solvolix.app.data.UiEvent
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

/** Chat screen state: conversation list, active conversation and streaming. */
class ChatViewModel(internal val store: Store, private val appContext: Context) : ViewModel() {

    val api = Api(store)
    internal val _state = MutableStateFlow(ChatState(modelId = store.model))
    val s: StateFlow<ChatState> = _state
    private val notifiedPerms = mutableSetOf<Int>() // permission ids already notified

    // conv id → true if that conversation is a desktop (pc, remote-driven) session.
    // Persisted so reopening a PC chat after a restart keeps the Remote controls.
    private val convPc = mutableMapOf<Int, Boolean>()
    internal val convCloudOnly = mutableSetOf<Int>() // conversations forced to the cloud — never treated as pc

    private var permJob: Job? = null
    private var pollJob: Job? = null
    private var queuedSend: String? = null
    internal var queuedUiValue: String? = null
    private var sendJob: Job? = null
    internal var timerJob: Job? = null
    private var uploadJob: Job? = null

    var voiceHook: ((String?, String?) -> Unit)? = null

    // Connected machines, filtered down to desktops.
    private fun pcDevices(devs: List<DeviceInfo>) =
        devs.filter { it.kind.lowercase() in pcKinds }

    companion object {
        internal val ListSerializerArtifact: KSerializer<List<Artifact>> = ListSerializer(Artifact.serializer())
        internal val ListSerializerTool: KSerializer<List<ToolEntry>> = ListSerializer(ToolEntry.serializer())
        internal val ListSerializerUiEvent: KSerializer<List<UiEvent>> = ListSerializer(UiEvent.serializer())

        // The streamed text wins; the "done" content is only a fallback when nothing streamed.
        fun finalStreamContent(accumulated: String, doneContent: String?): String =
            if (accumulated.isNotEmpty()) accumulated else doneContent ?: ""

        fun factory(store: Store, ctx: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(cls: Class<T>): T = ChatViewModel(store, ctx) as T
            }
    }

    init {
        // Restore the conv → pc flag map.
        store.convPcMap.split(",").forEach { pair ->
            val p = pair.split(":"); if (p.size == 2) {
                p[0].toIntOrNull()?.let { convPc[it] = p[1] == "1" }
            }
        }
        _state.value = _state.value.copy(pcConvIds = convPc.filterValues { it }.keys.toSet(),
            remoteGlobal = store.remoteGlobal)
        viewModelScope.launch {
            try {
                // The three calls run in order, and any failure skips the whole state update and
                // only sets error.
                val models = api.models(); val me = api.me(); val convs = api.conversations()
                _state.value = _state.value.copy(
                    models = models, balance = me.balance, conversations = convs,
                    modelId = if (models.any { it.id == store.model && it.usable })
                        store.model else models.firstOrNull { it.usable }?.id ?: store.model,
                )
                classifyUnknown(convs) // learn which conversations ran on the PC
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
        refreshDevices()
    }

    private val pcKinds = setOf("pc", "windows", "desktop", "mac", "linux")

    fun setModel(id: String) { store.model = id; _state.value = _state.value.copy(modelId = id) }
    fun dismissError() { _state.value = _state.value.copy(error = null) }
    fun dismissRemoteNotice() { _state.value = _state.value.copy(remoteNotice = null) }

    fun refreshDevices() {
        viewModelScope.launch {
            try {
                val all = api.devices()
                // Remote counts as on if any desktop has it enabled, not only the one targetPc()
                // would pick.
                val remoteOn = pcDevices(all).any { it.remote_enabled }
                store.remoteGlobal = remoteOn
                _state.value = _state.value.copy(devices = all, remoteGlobal = remoteOn)
            } catch (_: Exception) { }
        }
    }

    // The desktop Remote applies to: the first online PC, else any known PC; null = none.
    private fun targetPc(): DeviceInfo? {
        val pcs = pcDevices(_state.value.devices)
        // An online PC is preferred; an offline one is still returned so the toggle can reach it.
        return pcs.firstOrNull { it.online }
            ?: pcs.firstOrNull()
    }

    // A chat is PC if it is bound to a desktop (workspace_device) or flagged pc locally.
    private fun isPcConv(id: Int?): Boolean {
        if (id == null) return false
        // A server binding makes it PC even when the local flag says false.
        if (_state.value.conversations.firstOrNull { it.id == id }?.workspace_device != null) return true
        return convPc[id] == true
    }

    // Turns Remote on or off on the target PC.
    fun setRemoteGlobal(on: Boolean) {
        val dev = targetPc()
        if (dev == null) {
            _state.value = _state.value.copy(remoteNotice =
                if (store.lang == "en") "No PC connected yet — install Lumen on your PC first, then enable Remote."
                else "Aucun PC connecté — installez d'abord Lumen sur votre PC, puis activez Remote.")
            return
        }
        _state.value = _state.value.copy(remoteBusy = true, remoteNotice = null)
        viewModelScope.launch {
            try {
                val r = api.setRemote(dev.id, on)
                store.remoteGlobal = r.remote_enabled
                _state.value = _state.value.copy(remoteGlobal = r.remote_enabled, remoteBusy = false)
                if (r.remote_enabled) startPermPoll()
                refreshDevices()
            } catch (e: Exception) {
                _state.value = _state.value.copy(remoteBusy = false, remoteNotice = (if (store.lang == "en") "Remote toggle failed: " else "Échec du changement Remote : ") + (e.message ?: "error"))
            }
        }
    }

    // Persist that conversation `id` is a desktop session.
    internal fun markConv(id: Int, pc: Boolean) {
        // An unchanged flag returns early, so the store is not rewritten and the state is not
        // re-emitted.
        if (convPc[id] == pc) return
        convPc[id] = pc
        // Written in the same format the init block parses, e.g. {12=true, 15=false} becomes
        // "12:1,15:0".
        store.convPcMap = convPc.entries.joinToString(",") { "${it.key}:${if (it.value) 1 else 0}" }
        _state.value = _state.value.copy(pcConvIds = convPc.filterValues { it }.keys.toSet())
    }

    // Notice for a message that went through the cloud instead of the PC.
    internal fun remoteNoticeText() = if (store.lang == "en")
        "This conversation isn't linked to your PC — the message went through the cloud. Open Lumen on your PC and sync a conversation to drive it directly."
    else "Cette conversation n'est pas reliée à votre PC — le message est passé par le cloud. Ouvrez Lumen sur votre PC et synchronisez une conversation pour la piloter directement."

    // Server-bound conversations are PC; up to 12 unknown ones are classified by
    // whether their history holds a "pc" reply. Failures are skipped.
    private suspend fun classifyUnknown(convs: List<Conversation>) {
        convs.filter { it.workspace_device != null }.forEach { markConv(it.id, true) }
        // Only conversations with no entry yet are checked, and each result is persisted. With the
        // cap of 12, every refresh classifies the next batch. A failed fetch leaves the
        // conversation unknown, so it is retried on the next call.
        for (c in convs.filter { it.workspace_device == null && !convPc.containsKey(it.id) }.take(12)) {
            try {
                val msgs = api.messages(c.id)
                markConv(c.id, msgs.any { it.model == "pc" })
            } catch (_: Exception) { }
        }
    }

    /** Open a conversation; loads its messages (or empty, for a new chat). */
    fun openConv(id: Int?) {
        // Pending sends, uploads and the permission poll belong to the previous conversation and
        // must not touch the new one.
        sendJob?.cancel(); uploadJob?.cancel()
        queuedSend = null; queuedUiValue = null
        permJob?.cancel()
        _state.value = _state.value.copy(convId = id, messages = emptyList(), streaming = false,
            attachment = null, uploading = false, sendQueued = false,
            inputRestore = null, loading = id != null, pendingPermission = null,
            offlineRetry = null, remoteNotice = null)
        if (id == null) return
        viewModelScope.launch {
            try {
                val msgs = api.messages(id)
                if (_state.value.convId != id) return@launch // another conversation was opened meanwhile
                // pc = bound to a desktop (server-flagged) OR this conversation history
                // shows a run on the desktop ("pc" replies).
                val bound = _state.value.conversations
                    .firstOrNull { it.id == id }?.workspace_device != null
                // A history without "pc" replies can reset a local pc flag to false, but a server
                // binding still makes isPcConv true.
                val pc = bound || msgs.any { it.model == "pc" }
                markConv(id, pc)
                _state.value = _state.value.copy(messages = msgs, loading = false)
                startPollIfNeeded() // resume artifact polling if any were still pending
                if (isPcConv(id) || _state.value.remoteGlobal) startPermPoll() // leftover prompt shows now
            } catch (e: Exception) { _state.value = _state.value.copy(error = e.message, loading = false) }
        }
    }

    fun refreshConversations() {
        viewModelScope.launch {
            try {
                val convs = api.conversations()
                _state.value = _state.value.copy(conversations = convs)
                classifyUnknown(convs)
            } catch (_: Exception) { }
        }
    }

    fun deleteConv(id: Int) {
        viewModelScope.launch {
            try {
                api.deleteConv(id); convPc.remove(id); convCloudOnly.remove(id)
                if (_state.value.convId == id) openConv(null) // leave the deleted conversation
                refreshConversations()
            } catch (e: Exception) { _state.value = _state.value.copy(error = e.message) }
        }
    }

    fun refreshBalance() {
        viewModelScope.launch {
            try {
                val me = api.me()
                _state.value = _state.value.copy(balance = me.balance)
            } catch (_: Exception) { }
        }
    }

    // ---- Attachments: upload the picked file, chip shows until the next send ------
    fun attach(file: File, mime: String) {
        uploadJob?.cancel() // a new pick replaces any in-flight upload
        queuedSend = null // a new pick abandons any pending send
        _state.value = _state.value.copy(attachment = null, uploading = true, sendQueued = false)
        uploadJob = viewModelScope.launch {
            try {
                val r = api.upload(file, mime)
                // A cancelled upload may still return; this throws before its result can overwrite
                // the attachment of a newer pick.
                coroutineContext.ensureActive()
                _state.value = _state.value.copy(uploading = false,
                    attachment = PendingAttachment(r.kind, r.name, r.path, r.text, r.file, r.ext))
                // A send typed during the upload goes out now with the attachment.
                queuedSend?.let { q -> queuedSend = null
                    _state.value = _state.value.copy(sendQueued = false); send(q) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it stays out of the generic catch below and is never
                // reported as an upload error.
                throw e // superseded by a newer attach — not an error
            } catch (e: Exception) {
                // A failed upload must not cost the user their typed prompt.
                val q = queuedSend; queuedSend = null
                _state.value = _state.value.copy(uploading = false, sendQueued = false,
                    error = "Upload: ${e.message}", inputRestore = q)
            }
        }
    }
    fun clearAttachment() { _state.value = _state.value.copy(attachment = null) }

    fun consumeInputRestore() { _state.value = _state.value.copy(inputRestore = null) }

    fun send(text: String) {
        // Blank text and sends during a reply are dropped; click handlers hold their value in
        // queuedUiValue instead.
        if (text.isBlank() || _state.value.streaming) return
        if (_state.value.uploading) { // hold the prompt until the upload lands
            queuedSend = text; _state.value = _state.value.copy(sendQueued = true); return
        }
        val st = _state.value
        val cid = st.convId
        // A PC conversation (not forced to the cloud) sends without the attachment.
        val cloudOnly = cid != null && convCloudOnly.contains(cid)
        val bound = cid != null && isPcConv(cid) && !cloudOnly
        // A PC-bound conversation sends to the PC without the attachment; it is kept for a cloud
        // resend, and the chip is still cleared below.
        val attached = if (bound) null else st.attachment
        val attachImage = attached?.takeIf { it.kind == "image" }?.path
        val attachDoc = attached?.takeIf { it.kind == "document" }?.name
        val user = Message(role = "user", content = text, attach_name = attachDoc, image_path = attachImage)
        val asst = Message(role = "assistant", content = "", streaming = true)
        // Built from the snapshot st. The empty streaming assistant message is the target of
        // updatePending during the run.
        _state.value = st.copy(messages = st.messages + user + asst, streaming = true,
            elapsed = 0, attachment = null, error = null,
            offlineRetry = null)
        if (st.remoteGlobal) startPermPoll() // desktop may open a prompt any second
        timerJob?.cancel()
        // Counts whole seconds from 0. The previous timer is cancelled first so two loops never
        // double-count.
        timerJob = viewModelScope.launch {
            while (true) { delay(1000); _state.value = _state.value.copy(elapsed = _state.value.elapsed + 1) }
        }
        sendJob = viewModelScope.launch { sendMessage(bound, cid, st, text, st.attachment) }
    }

    // --- Collects one streamed turn into the pending assistant message ---------------
    internal suspend fun streamRun(
        flow: Flow<JsonObject>,
        cid: Int?,
        baseInput: String,
    ): String? {
        val collector = StreamRunCollector(cid, this, baseInput)
        flow.collect(collector)
        // The run's error code, null when it ended without one.
        return collector.runError
    }

    // Re-sends the message that failed offline, in a fresh cloud conversation.
    fun retryInCloud() {
        val retry = _state.value.offlineRetry ?: return
        // With convId null, send() treats the retry as a new, non-PC conversation, so any
        // attachment goes along.
        _state.value = _state.value.copy(convId = null, messages = emptyList(), error = null,
            offlineRetry = null)
        send(retry)
    }

    fun stop() {
        sendJob?.cancel(); timerJob?.cancel()
        queuedUiValue = null
        updatePending { it.copy(streaming = false, uiRunningEvent = null, uiRunningStep = null) }
        _state.value = _state.value.copy(streaming = false)
        voiceHook?.invoke(null, "stopped")
    }

    /** The user picked an option of a choices card: record it once, then send its value. */
    fun clickChoice(msgIndex: Int, eventIndex: Int, optionIndex: Int, value: String) {
        if (value.isBlank()) return
        val msgs = _state.value.messages.toMutableList()
        if (msgIndex !in msgs.indices) return
        val m = msgs[msgIndex]
        // Each choices card accepts one answer; later taps on the same event are ignored.
        if (eventIndex in m.uiAnswered) return
        msgs[msgIndex] = m.copy(
            uiAnswered = m.uiAnswered + eventIndex,
            uiChosen = m.uiChosen + (eventIndex to optionIndex),
        )
        _state.value = _state.value.copy(messages = msgs)
        // send() would drop the value while streaming, so it is held rather than lost.
        if (_state.value.streaming) queuedUiValue = value else send(value)
    }

    /** The user tapped a plan step: mark it running, then send it as a "do step" message. */
    fun clickPlanStep(msgIndex: Int, eventIndex: Int, stepIndex: Int, action: String) {
        if (action.isBlank()) return
        val msgs = _state.value.messages.toMutableList()
        if (msgIndex !in msgs.indices) return
        val m = msgs[msgIndex]
        // Re-tapping the running step is ignored; tapping another step moves the marker.
        if (m.uiRunningEvent == eventIndex && m.uiRunningStep == stepIndex) return
        msgs[msgIndex] = m.copy(
            uiRunningEvent = eventIndex, uiRunningStep = stepIndex,
        )
        _state.value = _state.value.copy(messages = msgs)
        val cont = "do step: " + action
        if (_state.value.streaming) queuedUiValue = cont else send(cont)
    }

    fun decidePermission(allow: Boolean) {
        val p = _state.value.pendingPermission ?: return
        // The prompt is cleared before the request so it cannot be answered twice. If the call
        // fails and the request is still pending, the next poll shows it again.
        _state.value = _state.value.copy(pendingPermission = null)
        viewModelScope.launch {
            try { api.decidePermission(p.id, allow) }
            catch (e: Exception) { _state.value = _state.value.copy(error = e.message) }
        }
    }

    /** Immediate check — shows a pending permission without waiting for the next 5s tick. */
    internal fun fetchPermissionsNow() {
        viewModelScope.launch {
            try {
                val list = api.devicePermissions()
                val p = list.firstOrNull()
                if (p != null && _state.value.pendingPermission?.id != p.id) {
                    _state.value = _state.value.copy(pendingPermission = p)
                    notifyPermission(p)
                }
            } catch (_: Exception) { }
        }
    }

    internal fun startPermPoll() {
        // Only one poll loop runs at a time; later callers rely on the running loop.
        if (permJob?.isActive == true) return
        permJob = viewModelScope.launch {
            while (true) {
                try {
                    val list = api.devicePermissions()
                    val p = list.firstOrNull()
                    // Only the first pending request is shown. Comparing ids keeps a request that
                    // is already displayed from being re-set on each tick.
                    if (p != null && _state.value.pendingPermission?.id != p.id) {
                        _state.value = _state.value.copy(pendingPermission = p)
                        notifyPermission(p) // PC permission (local notification)
                    }
                    // Answered or cleared elsewhere: drop the stale prompt.
                    else if (list.isEmpty() && _state.value.pendingPermission != null)
                        _state.value = _state.value.copy(pendingPermission = null)
                } catch (_: Exception) { }
                // The stop check runs after the delay, so once started the loop polls at least
                // once. It keeps running while any of streaming, PC conversation or Remote holds.
                delay(5_000)
                // Stop when not streaming, not in a PC conversation and Remote is off.
                val cur = _state.value.convId
                if (!_state.value.streaming && !isPcConv(cur) && !_state.value.remoteGlobal) return@launch
            }
        }
    }

    // Local notification for a PC permission.
    private fun notifyPermission(p: DevicePermission) {
        // The id is recorded before the permission check below, so each request notifies at most
        // once for the life of this ViewModel, even if notifications are allowed later.
        if (!notifiedPerms.add(p.id)) return // already notified this request
        try {
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(NotificationChannel(
                    "solvolix_bridge", "Lumen Bridge",
                    NotificationManager.IMPORTANCE_HIGH))
            // On API 33+ the notification is skipped without POST_NOTIFICATIONS; the in-app prompt
            // is still set.
            if (Build.VERSION.SDK_INT >= 33 && appContext.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return
            // Using p.id as the request code keeps one PendingIntent per request, so
            // FLAG_UPDATE_CURRENT cannot overwrite another request's intent.
            val open = PendingIntent.getActivity(appContext, p.id,
                Intent(appContext, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // E.g. command "ls" gives " · ls"; with neither command nor path, nothing is appended.
            val what = (p.request.command ?: p.request.path ?: "").let {
                if (it.isEmpty()) "" else " · $it" }
            val n = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(appContext, "solvolix_bridge")
            else @Suppress("DEPRECATION") Notification.Builder(appContext))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Lumen — " + if (store.lang == "en") "PC permission" else "Autorisation PC")
                .setContentText("${p.device_name ?: "PC"} : ${p.request.tool ?: "tool"}$what")
                .setAutoCancel(true)
                .setContentIntent(open)
                .build()
            // One notification per request id; showing the same id again replaces it rather than
            // stacking.
            nm.notify(1000 + p.id, n)
        } catch (_: Exception) { }
    }

    /** Applies `f` to the in-flight streaming assistant message, else to the last
     *  assistant message. */
    internal fun updatePending(f: (Message) -> Message) {
        val msgs = _state.value.messages.toMutableList()
        // Only the last streaming assistant message is targeted, which is the placeholder that
        // send() appends.
        val i = msgs.indexOfLast { it.role == "assistant" && it.streaming }
        if (i < 0) { // streaming flag already cleared — patch the real reply anyway
            val a = msgs.indexOfLast { it.role == "assistant" }
            if (a >= 0) { msgs[a] = f(msgs[a]); _state.value = _state.value.copy(messages = msgs) }
            return
        }
        msgs[i] = f(msgs[i])
        _state.value = _state.value.copy(messages = msgs)
    }

    /** Keep polling pending artifact jobs (every 3s) until they all settle. Stops if already running. */
    internal fun startPollIfNeeded() {
        // if any artifact still pending and no poll running → start one
        if (_state.value.messages.none { m -> m.artifacts?.any { a ->
                a.job_id != null && a.status != "succeeded" && a.status != "failed" && a.status != "refunded" } == true }) {
            pollJob?.cancel(); return
        }
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (true) {
                delay(3000)
                try {
                    val jobs = api.jobs()
                    val msgs = _state.value.messages.toMutableList()
                    var changed = false
                    for (i in msgs.indices) {
                        val arts = msgs[i].artifacts ?: continue
                        val upd = arts.map { a ->
                            val j = jobs.firstOrNull { it.id == a.job_id } ?: return@map a
                            if (j.status == a.status) a
                            else { changed = true
                                // Only succeeded jobs get a kind and a media URL, e.g. job 42
                                // gives "/app/media/42".
                                if (j.status == "succeeded") a.copy(
                                    kind = j.kind, url = "/app/media/${j.id}", status = "succeeded")
                                else a.copy(status = j.status) }
                        }
                        msgs[i] = msgs[i].copy(artifacts = upd)
                    }
                    if (changed) _state.value = _state.value.copy(messages = msgs)
                    // The loop ends only when nothing is pending. Errors fall through to the next
                    // 3 s tick.
                    if (msgs.none { m -> m.artifacts?.any { a ->
                            a.job_id != null && a.status != "succeeded" && a.status != "failed" && a.status != "refunded" } == true }) break
                } catch (_: Exception) { /* keep polling */ }
            }
        }
    }
}
