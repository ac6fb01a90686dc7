/*
 * Runs a hands-free voice conversation as a loop: listen to the microphone, turn the speech into
 * text, pass that text to the send callback, then read the agent's reply aloud and listen again.
 * Speech is captured by the platform SpeechRecognizer or, when it is unavailable or fails, by
 * recording an AAC file that a polling loop ends on silence and that api.stt transcribes. Progress
 * is published as immutable State snapshots through a StateFlow. TTS, transcription and retry
 * results are posted to the main thread, where the phase checks and the shared recorder,
 * recognizer and job fields are handled. Callers run start(), pass each agent result to
 * onAgentReply(), and call end() to hang up, after which the instance stays inert.
 */
package com.solvolix.app

import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.solvolix.app.data.Api
import com.solvolix.app.data.Store
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ctx supplies the recognizer, the recorder's cache directory and TTS. send receives each final
 * transcript, and no transcript is sent while isStreaming returns true.
 */
class VoiceCallManager(
    private val ctx: Context,
    private val api: Api,
    private val store: Store,
    private val scope: CoroutineScope,
    private val send: (String) -> Unit,
    private val isStreaming: () -> Boolean
) {

    /**
     * phase drives every transition check, so a callback whose expected phase no longer matches
     * does nothing. micLevel is normalised to 0..1.
     */
    data class State(
        val active: Boolean = false,
        val phase: String = "idle", // listening | processing | speaking | muted
        val status: String = "",
        val who: String = "", // SOLVOLIX | Vous / You
        val transcript: String = "",
        val muted: Boolean = false,
        val micLevel: Float = 0f
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    /**
     * Main-looper handler that orders state writes and teardown with the recognizer and TTS
     * callbacks.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Chosen in start() and switched off for the rest of the call once the recognizer fails. When
     * false, each turn records a file and transcribes it.
     */
    private var useRecognizer = false
    private var recognizer: SpeechRecognizer? = null
    private var recorder: MediaRecorder? = null
    private var recFile: File? = null
    /**
     * Set once any poll sees amplitude above the voice threshold. It decides whether a finished
     * recording is transcribed or thrown away.
     */
    private var recVoiced = false
    private var pollJob: Job? = null
    private var sttJob: Job? = null
    /**
     * Single slot for delayed retries: each new retry cancels the pending one, so at most one
     * delayed listen() or end() waits at a time.
     */
    private var retryJob: Job? = null

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Set by end() and never cleared, so start() refuses to run again and set() drops late
     * updates.
     */
    private var destroyed = false

    /**
     * Any language value other than "en" gets the French text.
     */
    private fun tr(fr: String, en: String) = if (store.lang == "en") en else fr

    /**
     * Posted, not immediate: cur() right after set() still returns the old state, which is why
     * some paths write _state.value directly.
     */
    private fun set(st: State) {
        main.post { if (!destroyed) _state.value = st }
    }

    private fun cur() = _state.value

    /** Lance le micro vocal. */
    fun start() {
        if (cur().active || destroyed) return
        // Picks the capture path for this call: the native recognizer if available, otherwise
        // recording plus api.stt.
        useRecognizer = SpeechRecognizer.isRecognitionAvailable(ctx)
        // Written directly, not through set(), so listen() below already sees the call active.
        _state.value = State(active = true, phase = "listening", status = tr("Préparation…", "Preparing…"))
        initTts()
        listen()
    }

    /** Raccroche : arrête micro/TTS/enregistrement, sans rien envoyer. */
    fun end() {
        if (destroyed) return
        // Raised at once so updates already queued stop publishing, while the teardown itself is
        // posted to run on the main thread after them.
        destroyed = true
        main.post {
            pollJob?.cancel(); sttJob?.cancel(); retryJob?.cancel()
            try { recognizer?.cancel(); recognizer?.destroy() } catch (_: Exception) {}
            recognizer = null
            stopRecorder(discard = true)
            try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
            tts = null; ttsReady = false
            // Written directly because set() would discard it now that destroyed is true.
            _state.value = State()
        }
    }

    fun toggleMute() {
        val st = cur(); if (!st.active) return
        // Unmuting writes the state directly so that listen() sees muted = false; otherwise its
        // muted check would return at once.
        if (st.muted) { _state.value = st.copy(muted = false); listen() }
        else {
            // Cancels the recognizer and discards any recording in progress, so nothing said while
            // muting gets transcribed.
            stopListening()
            set(st.copy(muted = true, phase = "muted",
                status = tr("Micro coupé — appuyez pour reprendre", "Muted — tap the mic to resume")))
        }
    }

    /** Traite la réponse de l'agent : la lit à voix haute, ou réécoute en cas d'erreur. */
    fun onAgentReply(content: String?, error: String?) {
        main.post {
            val st = cur()
            // A reply is accepted only while a transcript awaits an answer; one arriving after a
            // mute, a hang-up or a new listen is dropped.
            if (!st.active || st.phase != "processing") return@post
            when {
                // "stopped" goes straight back to listening without showing an error.
                error == "stopped" -> listen()
                error != null -> {
                    set(st.copy(status = tr("Erreur : ", "Error: ") + error.take(120)))
                    retryJob?.cancel()
                    retryJob = scope.launch { delay(2000); main.post { if (cur().active) listen() } }
                }
                else -> speak(content.orEmpty())
            }
        }
    }

    private fun listen() {
        // Does nothing when the call is inactive or muted, so every retry path can call it without
        // checks.
        val st = cur(); if (!st.active || st.muted) return
        set(st.copy(phase = "listening", status = tr("Je vous écoute… parlez maintenant", "Listening… speak now"), micLevel = 0f))
        if (useRecognizer) startRecognizer() else startRecorder()
    }

    private fun stopListening() {
        try { recognizer?.cancel() } catch (_: Exception) {}
        stopRecorder(discard = true)
    }

    private fun submit(text: String) {
        val st = cur(); val t = text.trim()
        // A transcript is ignored unless the call is listening and isStreaming() is false.
        if (!st.active || st.phase != "listening" || isStreaming()) return
        // An empty or whitespace-only result restarts listening instead of sending.
        if (t.isEmpty()) { listen(); return }
        set(st.copy(phase = "processing", status = tr("Je réfléchis…", "Thinking…"), who = tr("Vous", "You"), transcript = t))
        send(t)
    }

    // ---------- STT : reconnaissance native ----------
    private fun startRecognizer() {
        try {
            // The recognizer is built once and reused; later turns only restart listening with a
            // new intent.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(ctx).apply {
                    setRecognitionListener(object : RecognitionListener {
                        override fun onReadyForSpeech(p: Bundle?) {}
                        override fun onBeginningOfSpeech() {}
                        override fun onRmsChanged(rmsdB: Float) {
                            val st = cur(); if (st.active && st.phase == "listening")
                                set(st.copy(micLevel = (rmsdB / 10f).coerceIn(0f, 1f)))
                        }
                        override fun onBufferReceived(buffer: ByteArray?) {}
                        override fun onEndOfSpeech() {}
                        override fun onError(error: Int) {
                            val st = cur(); if (!st.active) return
                            // Timeout and no-match mean nothing usable was heard, so listening
                            // restarts. Codes not listed also restart it.
                            when (error) {
                                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                                SpeechRecognizer.ERROR_NO_MATCH -> listen()
                                // A denied microphone ends the call.
                                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                                    set(st.copy(status = tr("Micro refusé", "Microphone denied"))); end()
                                }
                                // These errors switch the call to the recorder path for good. If
                                // it has already switched, a late error only schedules a retry
                                // after 1.2 s while still listening.
                                SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK,
                                SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_CLIENT -> {
                                    // Basculer sur l'enregistrement + STT, sinon réessayer plus tard.
                                    if (useRecognizer) {
                                        useRecognizer = false
                                        try { recognizer?.destroy() } catch (_: Exception) {}
                                        recognizer = null
                                        listen()
                                    } else {
                                        retryJob?.cancel()
                                        retryJob = scope.launch { delay(1200); main.post { if (cur().active && cur().phase == "listening") listen() } }
                                    }
                                }
                                else -> listen()
                            }
                        }
                        override fun onResults(results: Bundle?) {
                            val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            // Only the first candidate is used (EXTRA_MAX_RESULTS is 1). A missing
                            // result becomes an empty string, which submit() turns into a new
                            // listen.
                            submit(list?.firstOrNull().orEmpty())
                        }
                        override fun onPartialResults(partialResults: Bundle?) {}
                        override fun onEvent(eventType: Int, params: Bundle?) {}
                    })
                }
            }
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Recognition language follows store.lang: en-US for "en" and fr-FR for any other
                // value.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (store.lang == "en") "en-US" else "fr-FR")
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra("calling_package", ctx.packageName)
            }
            recognizer?.startListening(intent)
        } catch (e: Exception) {
            // Reconnaissance indispo → dégradé vers enregistrement + STT.
            useRecognizer = false
            try { recognizer?.destroy() } catch (_: Exception) {}
            recognizer = null
            startRecorder()
        }
    }

    // ---------- STT : enregistrement + détection de silence ----------
    private fun startRecorder() {
        // Re-checked here because the recognizer's catch path calls this directly, bypassing
        // listen().
        val st = cur(); if (!st.active || st.muted) return
        try {
            // A new timestamped cache file for each turn; stopRecorder deletes it once it is
            // transcribed or discarded.
            val f = File(ctx.cacheDir, "solvolix-call-${System.currentTimeMillis()}.m4a")
            recFile = f
            // API 31 and later use the Context constructor; older devices use the deprecated
            // no-argument one.
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(96_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(f.absolutePath)
            // A recorder that fails to prepare or start is released before the error is reported.
            try { r.prepare(); r.start() } catch (e: Exception) { r.release(); throw e }
            recorder = r
            recVoiced = false
            val t0 = System.currentTimeMillis(); var lastVoice = t0
            pollJob?.cancel()
            pollJob = scope.launch(Dispatchers.Main) {
                // Polls every 100 ms on the main thread until stopRecorder clears recorder.
                delay(100)
                while (recorder != null) {
                    val now = System.currentTimeMillis()
                    // maxAmplitude returns the peak since the previous read. A read failure counts
                    // as silence.
                    val amp = try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }
                    val s = cur(); if (s.active && s.phase == "listening")
                        set(s.copy(micLevel = (amp / 32767f).coerceIn(0f, 1f)))
                    // Amplitude above 1800 counts as voice and resets the silence timer.
                    if (amp > 1800) { recVoiced = true; lastVoice = now }
                    // Example: speech last heard at 4.0 s ends the turn at the first poll after
                    // 5.6 s. A recording with no voice stops at 15 s, and any recording is cut at
                    // 30 s.
                    val endBySilence = recVoiced && now - lastVoice > 1600
                    val noSpeech = !recVoiced && now - t0 > 15000
                    val maxLen = now - t0 > 30000
                    // Stopping from inside the loop cancels this same job. stopRecorder still
                    // finishes because it never suspends, and the break then ends the loop.
                    if (endBySilence || noSpeech || maxLen) { stopRecorder(discard = false); break }
                    delay(100)
                }
            }
        } catch (e: Exception) {
            val st2 = cur()
            set(st2.copy(status = tr("Enregistrement impossible : ", "Recording failed: ") + (e.message ?: "")))
            retryJob?.cancel()
            // A recording failure hangs up the call after 2 s rather than retrying.
            retryJob = scope.launch { delay(2000); main.post { if (cur().active) end() } }
        }
    }

    private fun stopRecorder(discard: Boolean) {
        // Clearing recorder first makes the poll loop exit and makes any second call return early.
        pollJob?.cancel(); pollJob = null
        val r = recorder ?: return
        recorder = null
        val file = recFile
        // The file and the voice flag are captured before a new turn can overwrite the fields.
        val voiced = recVoiced
        try { r.stop() } catch (_: Exception) {}
        try { r.release() } catch (_: Exception) {}
        // The file is dropped when discard is asked for, when no voice was heard, or when the file
        // is missing or under 1000 bytes. Only the non-discard case restarts listening, and only
        // while listening and unmuted.
        if (discard || !voiced || file == null || !file.exists() || file.length() < 1000) {
            try { file?.delete() } catch (_: Exception) {}
            if (!discard && cur().active && !cur().muted && cur().phase == "listening") listen()
            return
        }
        // Transcrire, puis envoyer.
        set(cur().copy(phase = "processing", status = tr("Transcription…", "Transcribing…")))
        // At most one transcription runs; starting one cancels the previous.
        sttJob?.cancel()
        sttJob = scope.launch {
            try {
                // Sent as audio/mp4 to match the MPEG-4 container written above. The file is
                // deleted whether transcription succeeds or fails.
                val text = api.stt(file, "audio/mp4")
                try { file.delete() } catch (_: Exception) {}
                main.post {
                    val s = cur(); if (!s.active) return@post
                    // The phase is reset to listening directly, because submit() requires it and a
                    // posted set() would arrive too late.
                    if (text.isBlank()) { listen() } else { _state.value = s.copy(phase = "listening"); submit(text) }
                }
            } catch (e: Exception) {
                try { file.delete() } catch (_: Exception) {}
                main.post {
                    val s = cur(); if (!s.active) return@post
                    set(s.copy(status = tr("Échec de transcription — nouvelle écoute", "Transcription failed — listening again")))
                    retryJob?.cancel()
                    // A failed transcription retries listening after 1.5 s.
                    retryJob = scope.launch { delay(1500); main.post { if (cur().active) listen() } }
                }
            }
        }
    }

    // ---------- TTS ----------
    private fun initTts() {
        try {
            // Built from the application context. The init callback is posted and ignored once the
            // call has ended.
            tts = TextToSpeech(ctx.applicationContext) { status ->
                main.post {
                    if (destroyed) return@post
                    if (status == TextToSpeech.SUCCESS) {
                        val t = tts ?: return@post
                        val want = if (store.lang == "en") Locale.US else Locale.FRANCE
                        val res = t.isLanguageAvailable(want)
                        // Prefers the store.lang locale, then the other of US English and French.
                        // If neither is available, ttsReady stays false and replies are only
                        // displayed.
                        if (res >= TextToSpeech.LANG_AVAILABLE) { t.language = want; ttsReady = true }
                        else {
                            val alt = if (store.lang == "en") Locale.FRANCE else Locale.US
                            if (t.isLanguageAvailable(alt) >= TextToSpeech.LANG_AVAILABLE) { t.language = alt; ttsReady = true }
                        }
                        // Both completion and failure of an utterance resume listening, but only
                        // while the phase is still speaking, so a mute or hang-up during speech is
                        // not overridden.
                        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) {}
                            override fun onDone(utteranceId: String?) {
                                main.post { if (cur().active && cur().phase == "speaking") listen() }
                            }
                            @Deprecated("Deprecated in Java")
                            override fun onError(utteranceId: String?) {
                                main.post { if (cur().active && cur().phase == "speaking") listen() }
                            }
                        })
                    }
                }
            }
        } catch (_: Exception) { ttsReady = false }
    }

    /**
     * Scores French by common function words plus lowercase accented letters of the original text,
     * and English by its own word list; ties go to English. Example: "Bonjour, merci pour tout"
     * scores fr 3 and en 0, giving "fr". "Thanks for the help" scores fr 0 and en 3, giving "en".
     */
    private fun detectReplyLang(t: String): String {
        val s = t.lowercase()
        val fr = Regex("\\b(le|la|les|des|est|vous|nous|bonjour|merci|avec|pour|dans|une|ce|cette|je|tu|il|elle)\\b")
            .findAll(s).count() + t.count { it in "àâçéèêëîïôùûü" }
        val en = Regex("\\b(the|and|is|are|you|your|hello|thanks|with|for|this|that|have|will|can|please)\\b")
            .findAll(s).count()
        return if (fr > en) "fr" else "en"
    }

    private fun speak(content: String) {
        // Strips fenced code blocks, URLs and markdown symbols so they are not read aloud,
        // collapses whitespace and caps speech at 4000 characters.
        val clean = content
            .replace(Regex("```[\\s\\S]*?```"), " ")
            .replace(Regex("https?://\\S+"), " ")
            .replace(Regex("[#*`>|\\[\\]]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim().take(4000)
        // The shown transcript keeps the first 400 characters plus an ellipsis, so a 500-character
        // reply displays 400 characters and "…".
        val st = cur()
        // If nothing speakable is left, listening restarts.
        if (clean.isEmpty()) { listen(); return }
        // Written directly so the status update below keeps the "speaking" phase.
        _state.value = st.copy(phase = "speaking", status = tr("Je parle…", "Speaking…"), who = "SOLVOLIX",
            transcript = clean.take(400) + if (clean.length > 400) "…" else "")
        val t = tts
        if (!ttsReady || t == null) {
            // Pas de moteur TTS : afficher puis réécouter après un court délai.
            set(cur().copy(status = tr("Réponse affichée (voix indisponible)", "Reply shown (voice unavailable)")))
            retryJob?.cancel()
            // Waits 1.8 s so the text can be read, then listens again unless the phase has moved
            // on.
            retryJob = scope.launch { delay(1800); main.post { if (cur().active && cur().phase == "speaking") listen() } }
            return
        }
        try {
            // Each reply is voiced in its detected language when that locale is available;
            // otherwise the locale chosen at init is kept.
            val lang = detectReplyLang(clean)
            val want = if (lang == "fr") Locale.FRANCE else Locale.US
            if (t.isLanguageAvailable(want) >= TextToSpeech.LANG_AVAILABLE) t.language = want
            // QUEUE_FLUSH drops any speech still queued. The utterance id lets the progress
            // listener's onDone resume listening.
            t.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "solvolix-call-${System.currentTimeMillis()}")
        } catch (_: Exception) { listen() }
    }
}
