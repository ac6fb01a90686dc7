// Stand-in for LiveKit's client and media server, a device-and-server host that can't run here
// (WebRTC's native library is Android-only). Nothing is heard or rendered.
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class Room {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
    val events = EventListenable(flow)

    val localParticipant = LocalParticipant()

    /** No agent ever joins the stand-in room. */
    val remoteParticipants: Map<Participant.Identity, Participant> = emptyMap()

    /**
     * Joins by having the stand-in server check the token: GET `<url>/validate?token=…`
     * (ws/wss mapped to http/https). 200 with {"identity": …} connects; anything else emits
     * FailedToConnect and throws.
     */
    suspend fun connect(url: String, token: String) {
        try {
            val identity = withContext(Dispatchers.IO) {
                val check = url.replaceFirst(Regex("^ws"), "http").toHttpUrl().newBuilder()
                    .addPathSegment("validate").addQueryParameter("token", token).build()
                http.newCall(Request.Builder().url(check).build()).execute().use { res ->
                    if (res.code != 200) throw IOException("token refused: HTTP ${res.code}")
                    Json.parseToJsonElement(res.body!!.string()).jsonObject["identity"]!!.jsonPrimitive.content
                }
            }
            localParticipant.identity = Participant.Identity(identity)
        } catch (e: Exception) {
            flow.emit(RoomEvent.FailedToConnect())
            throw e
        }
        flow.emit(RoomEvent.Connected())
    }

    fun disconnect() {
        flow.tryEmit(RoomEvent.Disconnected())
    }

    private companion object {
        val http = OkHttpClient()
    }
}
