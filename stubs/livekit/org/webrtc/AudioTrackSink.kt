// Stand-in for LiveKit's client and media server, a device-and-server host that can't run here
// (WebRTC's native library is Android-only). Nothing is heard or rendered.
package livekit.org.webrtc

import java.nio.ByteBuffer

/** Receives an audio track's PCM frames. The stand-in tracks deliver none. */
interface AudioTrackSink {
    fun onData(data: ByteBuffer, bitsPerSample: Int, sampleRateHz: Int, numberOfChannels: Int, numberOfFrames: Int, absoluteCaptureTimestampMs: Long)
}
