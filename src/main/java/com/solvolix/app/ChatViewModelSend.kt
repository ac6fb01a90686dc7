package com.solvolix.app

import com.solvolix.app.data.PendingAttachment
import kotlinx.coroutines.CancellationException

/** The send flow: local vs PC vs cloud-fallback, streamed through streamRun. */
suspend fun ChatViewModel.sendMessage(remote: Boolean, cid: Int?, s: ChatState, text: String, att: PendingAttachment?) {
    // A send queued by "done" starts its own timer and run; this run's end then leaves them alone.
    val timer = timerJob
    try {
        // A null cid always takes the cloud path, even when remote; an attachment is passed as
        // image path or document by its kind.
        if (!remote || cid == null) {
            streamRun(api.send(s.modelId, text, cid,
                att?.takeIf { it.kind == "image" }?.path,
                att?.takeIf { it.kind == "document" }), cid, text)
        } else {
            val dev = api.sendDevice(s.modelId, text, cid)
            val err = streamRun(dev, cid, text)
            if (err == "not a PC conversation") {
                // The conversation isn't on the PC: remember it as cloud-only and resend via the cloud.
                convCloudOnly.add(cid); markConv(cid, false)
                // streaming stays true because the cloud resend follows.
                updatePending { it.copy(error = null) }; _state.value = _state.value.copy(streaming = true, error = remoteNoticeText())
                streamRun(api.send(s.modelId, text, cid,
                    att?.takeIf { it.kind == "image" }?.path,
                    att?.takeIf { it.kind == "document" }), cid, text)
            }
        }
    } catch (e: CancellationException) {
        throw e // stop() or another conversation ended the run — not an error
    } catch (e: Exception) {
        updatePending { it.copy(streaming = false, error = e.message) }
        _state.value = _state.value.copy(streaming = false, activity = null)
        voiceHook?.invoke(null, e.message ?: "error")   // let voice know the send failed
    } finally {
        // Runs on success, fallback and failure alike.
        if (timerJob === timer) {
            timerJob?.cancel()
            // A stream that ended without "done" or "error" still ends the reply.
            if (_state.value.streaming) {
                updatePending { it.copy(streaming = false, activity = null) }
                _state.value = _state.value.copy(streaming = false, activity = null)
            }
        }
    }
}
