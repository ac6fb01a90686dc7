// Stand-in for LiveKit's client and media server, a device-and-server host that can't run here
// (WebRTC's native library is Android-only). Nothing is heard or rendered.
package io.livekit.android.room.track

import livekit.org.webrtc.AudioTrackSink

open class Track(val kind: Kind) {
    enum class Kind { AUDIO }
    enum class Source { MICROPHONE }
}

/** Sinks are accepted but never fed: no audio is captured or played. */
abstract class AudioTrack : Track(Kind.AUDIO) {
    fun addSink(sink: AudioTrackSink) {}
    fun removeSink(sink: AudioTrackSink) {}
}

class LocalAudioTrack : AudioTrack()

class RemoteAudioTrack : AudioTrack()

class TrackPublication(val track: Track?)
