package com.solvolix.app.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Extract a poster frame (~1s in) from a video URL off the main thread. */
suspend fun fetchVideoPoster(url: String): Bitmap? = withContext(Dispatchers.IO) {
    val r = MediaMetadataRetriever()
    try {
        // The header-map overload accepts network URLs; no extra headers are sent.
        r.setDataSource(url, emptyMap())
        // OPTION_CLOSEST_SYNC snaps to the nearest sync frame; falls back to the start.
        r.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (e: Exception) {
        // Any failure, whether a bad URL, network error or unsupported format, yields null, so no
        // image is drawn.
        null
    } finally {
        // release() may throw; ignore it
        try { r.release() } catch (e: Exception) { }
    }
}

@Composable
fun VideoPosterImage(url: String, modifier: Modifier = Modifier) {
    // Keyed on url, so a new URL starts from null instead of showing the previous poster.
    val bmp = remember(url) { mutableStateOf<Bitmap?>(null) }
    // Restarted when url changes; a cancelled fetch never assigns its result.
    LaunchedEffect(url) { bmp.value = fetchVideoPoster(url) }
    bmp.value?.let {
        Image(
            bitmap = it.asImageBitmap(), contentDescription = null,
            modifier = modifier, contentScale = ContentScale.Crop
        )
    }
}
