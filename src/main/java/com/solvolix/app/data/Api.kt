/*
 * Wraps the app's HTTP API in one OkHttp client. Every request is built by req, which joins the
 * Store's server address with a path and adds a bearer header when a token is stored. Ordinary
 * calls go through exec on the IO dispatcher, which returns the body text or throws ApiException,
 * and the public methods decode that text with the shared json instance. Chat turns go through sse
 * instead, which turns a streamed reply into a Flow of JSON objects that ends after a done or
 * error event. fixUrl maps relative media and file paths to absolute URLs that carry the token as
 * a query parameter.
 */
package com.solvolix.app.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * REST + SSE client. OkHttp streams a POST and the text/event-stream is parsed here.
 */
class Api(private val store: Store) {

    /**
     * A read timeout of 0 disables the read limit, so a streamed reply may stay idle indefinitely,
     * while connecting is capped at 20 s; downloadTo derives its own client with a finite read
     * timeout.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)   // long streams
        .build()

    /**
     * The Store is read on every call, so a changed server or token applies to the next request.
     */
    fun base(): String = store.server
    private fun url(path: String) = base() + path
    /**
     * Returns a builder so callers can add the method and body. The Authorization header is added
     * only when a token exists, so requests without one go out unauthenticated.
     */
    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url(url(path))
        store.token?.let { b.header("Authorization", "Bearer $it") }
        return b
    }
    /** Run a request; on HTTP error throw ApiException with the server's {"error"} or a short fallback. */
    private suspend fun exec(request: Request): String = withContext(Dispatchers.IO) {
        // execute blocks, hence the IO dispatcher; use closes the response on both the return and
        // the throw path.
        client.newCall(request).execute().use { r ->
            val body = r.body?.string() ?: ""
            if (!r.isSuccessful) {
                // Only a top-level JSON object with a primitive "error" yields a message. For
                // example, 401 with {"error":"bad password"} gives ApiException(401, "bad
                // password"), 502 with an HTML page gives the short "Server error (HTTP 502)"
                // text, and other text is cut to 160 characters.
                val msg = try {
                    (json.parseToJsonElement(body).let { it as? JsonObject }?.get("error") as? JsonPrimitive)?.content
                } catch (_: Exception) { null }
                // an HTML error page is replaced by a short message instead of raw markup
                val friendly = msg ?: if (body.trimStart().startsWith("<")) "Server error (HTTP ${r.code}) — try again" else body.take(160)
                throw ApiException(r.code, friendly)
            }
            // Success returns the raw text unchanged, even when empty, and decoding is left to the
            // caller.
            body
        }
    }
    /**
     * Each hand-built JSON body quotes its strings through q, so quotes or backslashes in user
     * input can't break the JSON.
     */
    private fun jsonBody(s: String) = s.toRequestBody("application/json".toMediaType())

    // ── Auth ──
    suspend fun login(email: String, password: String): AuthResponse =
        json.decodeFromString(exec(
            req("/api/app/auth/login").post(jsonBody("""{"email":${q(email)},"password":${q(password)}}""")).build()
        ))
    /** Create an account; server msg on success, throws otherwise. */
    suspend fun register(email: String, password: String, name: String?, lang: String): String =
        exec(req("/api/app/auth/register")
            .post(jsonBody("""{"email":${q(email)},"password":${q(password)},"name":${q(name ?: "")},"lang":${q(lang)}}""")).build())
    /**
     * Same flow as login, but it sends the ID token instead of credentials.
     */
    suspend fun google(idToken: String): AuthResponse =
        json.decodeFromString(exec(req("/api/app/auth/google").post(jsonBody("""{"idToken":${q(idToken)}}""")).build()))
    /**
     * Takes the "user" field of the reply and decodes its text again as User. If that key is
     * missing, the text becomes null, which the User decode rejects.
     */
    suspend fun me(): User =
        json.decodeFromString<JsonObject>(exec(req("/api/app/me").build()))["user"].toString()
            .let { json.decodeFromString<User>(it) }

    // ── Data ──
    suspend fun models(): List<ModelInfo> = json.decodeFromString(exec(req("/api/app/models").build()))
    suspend fun conversations(): List<Conversation> = json.decodeFromString(exec(req("/api/app/conversations").build()))
    /**
     * convId is placed directly in the path.
     */
    suspend fun messages(convId: Int): List<Message> =
        json.decodeFromString(exec(req("/api/app/conversations/$convId/messages").build()))
    /**
     * The reply is discarded; only a thrown ApiException signals failure.
     */
    suspend fun rename(convId: Int, title: String) {
        exec(req("/api/app/conversations/$convId/rename").post(jsonBody("""{"title":${q(title)}}""")).build())
    }
    suspend fun deleteConv(convId: Int) {
        exec(req("/api/app/conversations/$convId").delete().build())
    }
    suspend fun jobs(): List<Job> = json.decodeFromString(exec(req("/api/app/jobs").build()))

    suspend fun memory(): Memory = json.decodeFromString(exec(req("/api/app/memory").build()))
    /**
     * Uses the same endpoint as memory() but keeps only the entries list.
     */
    suspend fun memoryEntries(): List<MemoryEntry> = json.decodeFromString<Memory>(exec(req("/api/app/memory").build())).entries
    suspend fun deleteMemoryEntry(id: Int) { exec(req("/api/app/memory/$id").delete().build()) }
    suspend fun clearMemory() { exec(req("/api/app/memory").delete().build()) }
    suspend fun skills(): SkillsFeed = json.decodeFromString(exec(req("/api/app/agent/skills").build()))
    suspend fun mySkills(): List<Skill> = json.decodeFromString<MySkills>(exec(req("/api/app/agent/my-skills").build())).skills
    suspend fun setLang(lang: String) { exec(req("/api/app/lang").post(jsonBody("""{"lang":${q(lang)}}""")).build()) }
    suspend fun library(): Library = json.decodeFromString(exec(req("/api/app/library").build()))
    suspend fun profile(): Profile = json.decodeFromString(exec(req("/api/app/profile").build()))
    /**
     * Every error is swallowed, so logout never throws and callers cannot tell whether the server
     * ended the session.
     */
    suspend fun logout() { try { exec(req("/api/app/auth/logout").post(jsonBody("{}")).build()) } catch (_: Exception) {} }

    /** Version info from the server. */
    suspend fun updateInfo(): UpdateInfo =
        json.decodeFromString(exec(req("/api/app/update").build()))

    /** Stream a file to disk; returns the bytes copied, throws on HTTP error or empty body. */
    suspend fun downloadTo(url: String, dest: java.io.File): Long = withContext(Dispatchers.IO) {
        // newBuilder keeps the main client's settings but replaces the unlimited read timeout with
        // 120 s, so a stalled download fails. The URL is used as given, with no server prefix and
        // no auth header.
        val c = client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
        c.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "HTTP ${r.code}")
            val body = r.body ?: throw ApiException(r.code, "empty body")
            val stream = body.byteStream()
            // dest is overwritten, and copyTo's byte count becomes the value of use and so the
            // function's result.
            dest.outputStream().use { out -> stream.copyTo(out) }
        }
    }

    // ── Device control ──
    suspend fun devices(): List<DeviceInfo> = json.decodeFromString<DevicesResponse>(exec(req("/api/app/devices").build())).devices
    suspend fun devicePermissions(): List<DevicePermission> =
        json.decodeFromString<PermissionsResponse>(exec(req("/api/app/device/permissions/mine").build())).permissions
    /**
     * allow is written as a bare true/false literal, and "by" is always "phone".
     */
    suspend fun decidePermission(id: Int, allow: Boolean) {
        exec(req("/api/app/device/permission/$id/decide")
            .post(jsonBody("""{"allow":$allow,"by":"phone"}""")).build())
    }
    /** Enable / disable remote control for a device. */
    suspend fun setRemote(deviceId: Int, enabled: Boolean): DeviceInfo =
        json.decodeFromString<RemoteToggleResponse>(
            exec(req("/api/app/device/remote")
                .post(jsonBody("""{"device_id":$deviceId,"enabled":$enabled}""")).build())
        ).device ?: throw ApiException(0, "remote toggle: no device in response")

    // ── Voice: token + speech-to-text ──
    suspend fun voiceToken(): VoiceToken = json.decodeFromString(exec(req("/api/app/voice/token").post(jsonBody("{}")).build()))

    /** Upload a file as multipart form data. */
    suspend fun upload(file: File, mime: String): UploadResult {
        // The file goes in form field "file". toMediaType throws on a malformed mime string.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        return json.decodeFromString(exec(req("/api/app/upload").post(body).build()))
    }
    /**
     * Same as upload but uses form field "audio". A reply without a "text" key yields an empty
     * string.
     */
    suspend fun stt(file: File, mime: String): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("audio", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        val o = json.decodeFromString<JsonObject>(exec(req("/api/app/stt").post(body).build()))
        return o["text"]?.jsonPrimitive?.content ?: ""
    }

    /** Send a turn and emit parsed SSE events. */
    fun send(model: String, message: String, convId: Int?, image: String?,
             document: PendingAttachment?): Flow<JsonObject> {
        // The document is sent only when its text is non-null, with a missing file or ext sent as
        // "". For example, convId 7 with no image or document gives
        // {"model":…,"message":…,"conversation_id":7}.
        val docPart = if (document?.text != null)
            ",\"document\":{\"name\":${q(document.name)},\"text\":${q(document.text)},\"file\":${q(document.file ?: "")},\"ext\":${q(document.ext ?: "")}}"
        else ""
        val imgPart = if (image != null) ",\"image\":${q(image)}" else ""
        val convPart = if (convId != null) ",\"conversation_id\":$convId" else ""
        val body = """{"model":${q(model)},"message":${q(message)}$convPart$imgPart$docPart}"""
        val request = req("/api/app/chat/send").post(jsonBody(body)).build()

        return sse(request)
    }

    /** Send a turn to a device conversation and emit parsed SSE events. */
    fun sendDevice(model: String, message: String, convId: Int): Flow<JsonObject> {
        // Unlike send, a conversation id is required and no attachments are sent.
        val body = """{"conversation_id":$convId,"message":${q(message)},"model":${q(model)}}"""
        return sse(req("/api/app/device/send").post(jsonBody(body)).build())
    }

    /** POST a request and emit its text/event-stream JSON data frames (shared by /chat/send + /device/send). */
    private fun sse(request: Request): Flow<JsonObject> = callbackFlow {
        // The call is created outside the worker so awaitClose can cancel it, which unblocks the
        // blocking read.
        val call = client.newCall(request)
        // The worker runs in its own IO scope, so the producer block reaches awaitClose at once;
        // only awaitClose cancels it.
        val job = CoroutineScope(Dispatchers.IO).launch {
            try {
                call.execute().use { r ->
                    if (!r.isSuccessful) {
                        val body = r.body?.string() ?: ""
                        val msg = try {
                            (json.parseToJsonElement(body) as? JsonObject)
                                ?.get("error")?.let { (it as? JsonPrimitive)?.content }
                        } catch (_: Exception) { null }
                        trySend(buildJsonObject {
                            put("type", "error")
                            put("error", msg ?: "HTTP ${r.code}")
                        })
                    } else {
                        // With no body the loop is skipped and the flow ends with no events.
                        val source = r.body?.source()
                        if (source != null) {
                            while (!source.exhausted()) {
                                val line = source.readUtf8Line() ?: break
                                // Only "data: " lines are used, and each is parsed as standalone
                                // JSON; event names, comments and blank lines are ignored. For
                                // example, data: {"type":"done"} parses from index 6.
                                if (line.startsWith("data: ")) {
                                    try {
                                        // A non-object value fails the cast and, like malformed
                                        // JSON, is skipped without ending the stream.
                                        val evt = json.parseToJsonElement(line.substring(6)) as JsonObject
                                        trySend(evt)
                                        val type = (evt["type"] as? JsonPrimitive)?.content
                                        // Reading stops at done or error even if the server keeps
                                        // the connection open.
                                        if (type == "done" || type == "error") break
                                    } catch (_: Exception) {}
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Transport failures, including those caused by cancelling the call, become an
                // error event; on a channel already closed, trySend simply fails.
                trySend(buildJsonObject { put("type", "error"); put("error", e.message ?: "network error") })
            } finally { close() }
        }
        // Runs when the collector stops or the channel closes, and stops both the worker and the
        // HTTP call.
        awaitClose { job.cancel(); call.cancel() }
    }.buffer(Channel.UNLIMITED)

    /** Prefix a relative media/file path with the server origin + auth token. */
    fun fixUrl(u: String?): String? {
        if (u == null) return null
        val origin = base()
        val t = store.token ?: ""
        // Adds the token with "&" if the path already has a query, otherwise with "?". With no
        // stored token the value is empty.
        fun tok(p: String) = "$origin$p${if (p.contains("?")) "&" else "?"}token=$t"
        return when {
            u.startsWith("/app/media/") -> tok("/api/app/media/" + u.removePrefix("/app/media/"))
            u.startsWith("/app/chat/file/") -> tok("/api/app/file/" + u.removePrefix("/app/chat/file/"))
            u.startsWith("/api/app/media/") -> tok(u)
            u.startsWith("/api/app/file/") -> tok(u)
            // Paths under /uploads/ and other root paths get the origin only, with no token.
            u.startsWith("/uploads/") -> origin + u
            u.startsWith("/") -> origin + u
            // For absolute URLs the host is replaced by the current origin, keeping the raw path
            // and query. App media and file paths are rewritten with the token, and a parse
            // failure returns the input unchanged.
            u.startsWith("http") -> {
                try {
                    val uri = java.net.URI(u)
                    val path = uri.path
                    if (path.startsWith("/app/media/")) tok("/api/app/media/" + path.removePrefix("/app/media/"))
                    else if (path.startsWith("/app/chat/file/")) tok("/api/app/file/" + path.removePrefix("/app/chat/file/"))
                    else origin + uri.rawPath + (if (uri.rawQuery != null) "?" + uri.rawQuery else "")
                } catch (e: Exception) { u }
            }
            else -> u
        }
    }

    companion object {
        /**
         * JsonPrimitive's toString yields a quoted, escaped JSON string literal, which every
         * hand-built body above relies on.
         */
        fun q(s: String) = JsonPrimitive(s).toString()   // JSON-escape a string
    }
}
