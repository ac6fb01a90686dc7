/*
 * Lets a Compose DisposableEffect release its MediaPlayer when the effect is disposed.
 */
package com.solvolix.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

class MediaPlayerDisposable(
    private val player: MediaPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
