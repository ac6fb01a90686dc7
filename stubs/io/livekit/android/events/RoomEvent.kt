// Stand-in for LiveKit's client and media server, a device-and-server host that can't run here
// (WebRTC's native library is Android-only). Nothing is heard or rendered.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow

/** A room's event stream. */
class EventListenable<T>(val events: SharedFlow<T>)

class TranscriptionSegment(val text: String)

/**
 * Events a room emits. The stand-in emits only Connected, FailedToConnect and Disconnected:
 * no agent ever joins, speaks or sends data.
 */
sealed class RoomEvent {
    class Connected : RoomEvent()
    class FailedToConnect : RoomEvent()
    class Disconnected : RoomEvent()
    class Reconnecting : RoomEvent()
    class Reconnected : RoomEvent()
    class ParticipantConnected : RoomEvent()
    class ParticipantDisconnected : RoomEvent()
    class TrackSubscribed(val track: Track) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
    class TranscriptionReceived(val transcriptionSegments: List<TranscriptionSegment>, val participant: Participant?) : RoomEvent()
    class DataReceived(val data: ByteArray) : RoomEvent()
}
