/*
 * Runs one LiveKit voice call. start fetches a token from Api and creates a Room. It subscribes to
 * the room's events before connecting, publishes the microphone, then attaches a level sink and
 * starts a 60 ms poll loop. Room events and agent data messages update a single immutable State
 * snapshot in _state. Sinks on the mic and agent audio tracks write decayed RMS values into
 * volatile fields, and the poll loop turns them into levels and a speaking flag. cleanup is the
 * shared teardown, run by end, by every failed step of start and by an unintended disconnect.
 */
package com.solvolix.app

import android.content.Context
import com.solvolix.app.data.Api
import com.solvolix.app.data.Store
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import livekit.org.webrtc.AudioTrackSink

/**
 * Interactive voice call, natively through LiveKit RTC.
 *
 * A single [state] flow carries the call phase, status text, mute/agent flags,
 * live mic/agent levels and the latest transcript line.
 */
class LiveKitCallManager(
    private val ctx: Context,
    private val api: Api,
    private val store: Store,
    private val scope: CoroutineScope,
) {
    /**
     * Each update replaces the whole value, usually through copy, so collectors never see a
     * half-applied change. The phase strings used here are "idle", "connecting", "listening",
     * "muted", "speaking" and "reconnecting". The default State() is the inactive snapshot that
     * cleanup restores.
     */
    data class State(
        val active: Boolean = false,
        val connecting: Boolean = false,
        val phase: String = "idle",
        val status: String = "",
        val muted: Boolean = false,
        val agentPresent: Boolean = false,
        val agentSpeaking: Boolean = false,
        val micLevel: Float = 0f,
        val agentLevel: Float = 0f,
        /** Latest transcript line, replaced as phrases arrive. */
        val transcript: String = "",
        /** Speaker label for [transcript]. */
        val who: String = "",
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Non-null from LiveKit.create in start until cleanup; the poll loop stops once it is cleared.
     */
    private var room: Room? = null
    private var eventJob: Job? = null
    private var levelJob: Job? = null
    /**
     * Set by end and reset by start, so Disconnected or FailedToConnect events caused by a
     * deliberate hang-up do not run cleanup a second time.
     */
    private var intentionalEnd = false

    // Sink computing the RMS of 16-bit PCM frames, normalised to 0.0 .. 1.0.
    private fun rmsSink(store: (Float) -> Unit): AudioTrackSink = object : AudioTrackSink {
        // Root mean square over every sample in the frame, divided by 32768. Example: the two
        // samples 16384 and -16384 give sumSq = 2·16384², sqrt(sumSq/2) = 16384, then 16384/32768
        // = 0.5.
        override fun onData(data: ByteBuffer, bitsPerSample: Int, sampleRateHz: Int, numberOfChannels: Int, numberOfFrames: Int, absoluteCaptureTimestampMs: Long) {
            // Frames of any other sample width are skipped, so the stored level is left as it was.
            if (bitsPerSample != 16) return
            val shorts = data.order(ByteOrder.nativeOrder()).asShortBuffer()
            // `remaining()` counts the short samples actually present.
            val n = shorts.remaining()
            if (n <= 0) return
            var sumSq = 0.0
            while (shorts.hasRemaining()) {
                val v = shorts.get().toDouble()
                sumSq += v * v
            }
            store((kotlin.math.sqrt(sumSq / n) / 32768.0).toFloat())
        }
    }

    // Live per-side RMS sinks attached to the actual audio tracks; the track is kept
    // so the sink can be detached without re-walking the room.
    @Volatile private var agentRms = 0f
    /**
     * Volatile because the sink callbacks write these while the poll coroutine reads them.
     */
    @Volatile private var micRms = 0f
    private var agentSink: AudioTrackSink? = null
    private var micSink: AudioTrackSink? = null
    private var attachedAgentTrack: RemoteAudioTrack? = null
    private var attachedMicTrack: LocalAudioTrack? = null

    // Start of the agent's current silence, for the 600 ms speaking hold.
    private var agentSilentSince = 0L

    /**
     * Any earlier agent sink is removed first, so at most one agent track is observed. A track
     * that is not a RemoteAudioTrack is ignored.
     */
    private fun attachAgentSink(track: Track) {
        detachAgentSink()
        val remote = track as? RemoteAudioTrack ?: return
        // Peak hold with decay: a quieter frame cannot pull the value below 0.86 of the previous
        // one. After a 0.5 frame, silent frames give about 0.43 and then 0.37.
        val sink = rmsSink { rms -> agentRms = max(rms, agentRms * 0.86f) }
        try {
            remote.addSink(sink)
            agentSink = sink
            attachedAgentTrack = remote
        } catch (_: Exception) {
            // Non-fatal — levelJob falls back to `audioLevel` polling.
        }
    }

    /**
     * The fields are cleared before removeSink is called, so the manager forgets the sink and
     * zeroes its level even if removal throws.
     */
    private fun detachAgentSink() {
        val stale = attachedAgentTrack
        val sink = agentSink
        attachedAgentTrack = null
        agentSink = null
        agentRms = 0f
        if (stale != null && sink != null) {
            try {
                stale.removeSink(sink)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * If the microphone is not published or the lookup throws, no sink is attached, and the poll
     * loop falls back to localParticipant.audioLevel.
     */
    private fun attachMicSink(r: Room) {
        detachMicSink()
        val track = try {
            r.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
        } catch (_: Exception) {
            null
        } ?: return
        val sink = rmsSink { rms -> micRms = max(rms, micRms * 0.86f) }
        try {
            track.addSink(sink)
            micSink = sink
            attachedMicTrack = track
        } catch (_: Exception) {
        }
    }

    private fun detachMicSink() {
        val stale = attachedMicTrack
        val sink = micSink
        attachedMicTrack = null
        micSink = null
        micRms = 0f
        if (stale != null && sink != null) {
            try {
                stale.removeSink(sink)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Parses DataReceived payloads. It tolerates unknown keys and lenient syntax, so extra fields
     * from the agent do not cause a parse failure.
     */
    private val dataJson = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * English only when store.lang is exactly "en"; any other value, including an unset one,
     * selects French.
     */
    private fun tr(fr: String, en: String) = if (store.lang == "en") en else fr

    /**
     * Connect a LiveKit audio room. Returns true once connected and the mic is
     * published; any failure tears the call down and returns false.
     */
    suspend fun start(): Boolean {
        // A second start during an active call returns false and leaves the running call
        // untouched.
        if (_state.value.active) return false
        intentionalEnd = false
        // The connecting state is published before the token request, so the UI reflects it during
        // the network call.
        _state.value = State(active = true, connecting = true, phase = "connecting", status = tr("Connexion à l'appel…", "Connecting call…"))

        val vt = try {
            api.voiceToken()
        } catch (_: Exception) {
            null
        }
        // No room or job exists yet, so resetting State is enough here, without cleanup.
        if (vt == null || vt.url.isBlank() || vt.token.isBlank()) {
            // No usable token: reset and give up.
            _state.value = State()
            return false
        }

        val r = try {
            // room is assigned at once so that every later failure path can disconnect it through
            // cleanup.
            LiveKit.create(ctx.applicationContext).also { room = it }
        } catch (_: Exception) {
            cleanup()
            return false
        }

        // Subscribe to room events BEFORE connect so nothing is missed.
        eventJob = scope.launch { r.events.events.collect { ev -> onEvent(ev) } }

        val connected = try {
            r.connect(vt.url, vt.token)
            true
        } catch (_: Exception) {
            false
        }
        if (!connected) {
            cleanup()
            return false
        }

        val micOk = try {
            r.localParticipant.setMicrophoneEnabled(true)
        } catch (_: Exception) {
            false
        }
        if (!micOk) {
            cleanup()
            return false
        }

        // The mic sink must be attached after setMicrophoneEnabled, because attachMicSink looks up
        // the published microphone track.
        try {
            attachMicSink(r)
            _state.value = _state.value.copy(
                connecting = false,
                phase = "listening",
                status = tr("Je vous écoute… parlez maintenant", "Listening… speak now"),
            )
            startLevelPoll()
        } catch (_: Exception) {
            cleanup()
            return false
        }
        return true
    }

    /**
     * The flag is raised before cleanup so that disconnect events arriving meanwhile are not
     * treated as unexpected.
     */
    fun end() {
        intentionalEnd = true
        cleanup()
    }

    /**
     * eventJob is cancelled first, so events raised by the disconnect are not processed. room is
     * nulled before disconnect, which ends the poll loop's while condition.
     */
    private fun cleanup() {
        eventJob?.cancel(); eventJob = null
        levelJob?.cancel(); levelJob = null
        detachAgentSink()
        detachMicSink()
        val r = room
        room = null
        if (r != null) {
            try {
                r.disconnect()
            } catch (_: Exception) {
            }
        }
        _state.value = State()
    }

    /** Toggle mic publication. */
    fun toggleMute() {
        val s = _state.value
        // Ignored while idle or still connecting, since the microphone may not be published yet.
        if (!s.active || s.connecting) return
        val r = room ?: return
        val nextMuted = !s.muted
        // State flips immediately; the actual mic change runs later in scope and does not touch
        // State if it fails.
        _state.value = s.copy(muted = nextMuted, phase = if (nextMuted) "muted" else "listening", status = if (nextMuted) tr("Micro coupé", "Muted") else tr("Je vous écoute… parlez maintenant", "Listening… speak now"))
        scope.launch {
            try {
                r.localParticipant.setMicrophoneEnabled(!nextMuted)
            } catch (_: Exception) {
            }
            // On unmute the sink is re-attached to whatever mic track is now published. On mute it
            // is detached, which also zeroes micRms.
            if (!nextMuted) attachMicSink(r) else detachMicSink()
        }
    }

    private fun onEvent(ev: RoomEvent) {
        val s = _state.value
        // Events arriving after cleanup has reset State are dropped.
        if (!s.active) return
        when (ev) {
            is RoomEvent.Connected -> {
                // A muted call keeps its "muted" phase on Connected.
                if (!s.muted) _state.value = s.copy(phase = "listening", status = tr("Je vous écoute… parlez maintenant", "Listening… speak now"))
            }
            is RoomEvent.ParticipantConnected -> {
                // Any remote participant joining marks the agent present; the identity is not
                // checked.
                _state.value = _state.value.copy(agentPresent = true, status = tr("SOLVOLIX a rejoint l'appel", "SOLVOLIX joined the call"))
            }
            is RoomEvent.ParticipantDisconnected -> {
                _state.value = _state.value.copy(agentPresent = false, agentSpeaking = false)
            }
            is RoomEvent.TrackSubscribed -> {
                if (ev.track.kind == Track.Kind.AUDIO) {
                    _state.value = _state.value.copy(agentPresent = true)
                    attachAgentSink(ev.track)
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                if (ev.track.kind == Track.Kind.AUDIO) {
                    detachAgentSink()
                    // The agent's audio is gone, so it can no longer be speaking.
                    val current = _state.value
                    // Phase is restored only if the agent was marked speaking, returning to
                    // "muted" or "listening" to match the mute flag.
                    if (current.agentSpeaking) _state.value = current.copy(phase = if (current.muted) "muted" else "listening", agentSpeaking = false)
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                // Fallback speaking detection, used only while no agent audio sink is attached.
                if (agentSink != null) return
                // Any active speaker whose identity differs from the local one counts as the agent
                // speaking.
                val local = room?.localParticipant?.identity
                val someoneElse = ev.speakers.any { it.identity != local }
                val current = _state.value
                _state.value = if (current.muted) {
                    current.copy(agentSpeaking = someoneElse)
                } else {
                    current.copy(
                        agentSpeaking = someoneElse,
                        phase = if (someoneElse) "speaking" else "listening",
                        status = if (someoneElse) tr("SOLVOLIX parle…", "SOLVOLIX is speaking…") else tr("Je vous écoute… parlez maintenant", "Listening… speak now"),
                    )
                }
            }
            is RoomEvent.Reconnecting -> _state.value = s.copy(phase = "reconnecting", status = tr("Reconnexion…", "Reconnecting…"))
            is RoomEvent.Reconnected -> _state.value = _state.value.copy(phase = if (_state.value.muted) "muted" else "listening", status = tr("Je vous écoute… parlez maintenant", "Listening… speak now"))
            is RoomEvent.TranscriptionReceived -> {
                // Segments are joined with spaces, for example ["Hello", "world"] becomes "Hello
                // world". Blank results are skipped.
                val flat = ev.transcriptionSegments.joinToString(" ") { it.text }.trim()
                if (flat.isEmpty()) return
                // Only identities starting with "user" are labelled as the user. A null
                // participant is labelled SOLVOLIX.
                val isUser = ev.participant?.identity?.value?.startsWith("user") == true
                val who = if (isUser) tr("Vous", "You") else "SOLVOLIX"
                // Caps the text at 400 characters so a long phrase does not grow the state without
                // bound.
                _state.value = _state.value.copy(
                    transcript = flat.take(400),
                    who = who,
                )
            }
            is RoomEvent.DataReceived -> {
                // Agent JSON: {"text":"…","type":"status"|"transcript","who":…}.
                try {
                    // Payloads that are not JSON objects or lack "text" are ignored, and malformed
                    // JSON is swallowed by the catch. Unknown "type" values change nothing, and
                    // status text is cut to 120 characters.
                    val obj = dataJson.parseToJsonElement(ev.data.decodeToString()) as? JsonObject ?: return
                    val text = obj["text"]?.jsonPrimitive?.content ?: return
                    when (obj["type"]?.jsonPrimitive?.content) {
                        "transcript" -> {
                            val isUser = obj["who"]?.jsonPrimitive?.content == "user"
                            val who = if (isUser) tr("Vous", "You") else "SOLVOLIX"
                            _state.value = _state.value.copy(
                                transcript = text.take(400),
                                who = who,
                            )
                        }
                        "status" -> _state.value = _state.value.copy(status = text.take(120))
                    }
                } catch (_: Exception) {
                }
            }
            is RoomEvent.Disconnected -> if (!intentionalEnd) cleanup()
            is RoomEvent.FailedToConnect -> if (!intentionalEnd) cleanup()
            else -> Unit
        }
    }

    /**
     * Polls mic and agent levels every 60 ms while the call is active, and derives
     * the agent's speaking state from its level when an audio sink is attached.
     */
    private fun startLevelPoll() {
        // Cancels any previous loop so that only one poll runs per call.
        levelJob?.cancel()
        levelJob = scope.launch {
            delay(60)
            // Stops when cleanup clears room or State turns inactive.
            while (room != null && _state.value.active) {
                val r = room ?: break
                // Sink levels: sqrt(rms)·1.25 capped at 1. An RMS of 0.04 gives 0.2·1.25 = 0.25,
                // and 0.81 gives 1.125, capped to 1. Without a sink, audioLevel·3 is used instead.
                val st = _state.value
                // RMS is square-rooted and given mild headroom, then clipped to 1.
                val micLevel = if (micSink != null) (sqrt(micRms) * 1.25f).coerceAtMost(1f)
                else try {
                    (r.localParticipant.audioLevel * 3f).coerceAtMost(1f)
                } catch (_: Exception) {
                    0f
                }
                // Agent level: prefer the sink RMS; fall back to the loudest remote
                // participant's audioLevel when no sink is attached.
                val agentLevel = if (agentSink != null) {
                    (sqrt(agentRms) * 1.25f).coerceAtMost(1f)
                } else {
                    val remoteAudioLevel = try {
                        // Loudest remote participant, for example an audioLevel of 0.2 becomes
                        // 0.6. With no remote participants the result is null and the level is 0.
                        r.remoteParticipants.values.maxOfOrNull { it.audioLevel * 3f }
                    } catch (_: Exception) {
                        null
                    }
                    (remoteAudioLevel ?: 0f).coerceAtMost(1f)
                }
                var next = st.copy(micLevel = micLevel, agentLevel = agentLevel)
                // Hold the speaking state through short gaps between sentences:
                // drop it only after 600 ms of continuous silence.
                if (agentSink != null && !st.connecting && st.phase != "reconnecting") {
                    // While muted, the agent is never marked as speaking by the poll loop.
                    if (st.muted) {
                        if (st.agentSpeaking) next = next.copy(agentSpeaking = false)
                    } else if (agentLevel > 0.10f) {
                        // Any tick louder than 0.10 restarts the silence timer.
                        agentSilentSince = 0L
                        if (!st.agentSpeaking) next = next.copy(phase = "speaking", status = tr("SOLVOLIX parle…", "SOLVOLIX is speaking…"), agentSpeaking = true)
                    } else if (st.agentSpeaking) {
                        val now = System.currentTimeMillis()
                        // The first quiet tick only records the time. The flag drops on the first
                        // later tick more than 600 ms after it, roughly eleven 60 ms ticks.
                        if (agentSilentSince == 0L) agentSilentSince = now
                        else if (now - agentSilentSince > 600L) {
                            agentSilentSince = 0L
                            next = next.copy(agentSpeaking = false, phase = "listening", status = tr("Je vous écoute… parlez maintenant", "Listening… speak now"))
                        }
                    }
                }
                // Levels and the speaking flag are published together, once per tick.
                _state.value = next
                delay(60)
            }
        }
    }
}
