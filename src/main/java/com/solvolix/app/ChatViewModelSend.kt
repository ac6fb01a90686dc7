package com.solvolix.app

import com.solvolix.app.data.PendingAttachment

/** The send flow: local vs PC vs cloud-fallback, streamed through streamRun. */
suspend fun ChatViewModel.sendMessage(remote: Boolean, cid: Int?, s: ChatState, text: String, att: PendingAttachment?) {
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
                // busy stays true because the cloud resend follows.
                updatePending { it.copy(pcLost = true, error = null) }; _s.value = _s.value.copy(busy = true, error = remoteNoticeText())
                streamRun(api.send(s.modelId, text, cid, null, null), cid, text)
            }
        }
    } catch (e: Exception) {
        updatePending { it.copy(pcLost = false, error = e.message) }
        _s.value = _s.value.copy(busy = false, status = null)
        voiceHook?.invoke(null, e.message ?: "error")   // let voice know the send failed
    } finally {
        // Runs on success, fallback and failure alike.
        timerJob?.cancel()
    }
}
