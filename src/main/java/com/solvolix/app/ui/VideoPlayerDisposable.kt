/*
 * When disposed, stops playback of the VideoView held in the shared state, if one is set.
 */
package com.solvolix.app.ui

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VideoPlayerDisposable(
    private val player: MutableState<VideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        player.value?.stopPlayback()
        // Nulling the state means a repeated dispose finds nothing and does nothing.
        player.value = null
    }
}
