// Stand-in for LiveKit's client and media server, a device-and-server host that can't run here
// (WebRTC's native library is Android-only). Nothing is heard or rendered.
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant {
    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = null
        internal set

    /** Speaking level 0.0 .. 1.0; always silent here. */
    val audioLevel: Float = 0f
}

class LocalParticipant : Participant() {
    private var microphone: TrackPublication? = null

    /** Publishes a (silent) microphone track on first enable; always succeeds. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (enabled && microphone == null) microphone = TrackPublication(LocalAudioTrack())
        return true
    }

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        if (source == Track.Source.MICROPHONE) microphone else null
}
