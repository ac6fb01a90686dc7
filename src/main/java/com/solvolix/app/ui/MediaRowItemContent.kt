package com.solvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solvolix.app.data.Api
import com.solvolix.app.data.LibraryMedia

/**
 * Draws one grid row of media, meant to hold at most three.
 */
@Composable
internal fun MediaChunkRow(
    mediaItems: List<LibraryMedia>,
    api: Api,
    modelNames: Map<String, String>,
    preview: (MediaPreview) -> Unit,
) {
        Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {

            for (mediaItem in mediaItems) {
                val pendingUrl = api.fixUrl(mediaItem.url)
                val imageLabel = tr("Image", "Image")
                // Rebuilt only when the URL, item, label or model names change; preview writes the
                // same state each time, so it is not a key.
                val onClick = remember(pendingUrl, mediaItem, imageLabel, modelNames) {
                    MediaClickHandler(pendingUrl, mediaItem, imageLabel, modelNames, preview)
                }
                // Weight 1 on every box and spacer splits the row equally, and aspectRatio(1f)
                // then makes each tile square.
                Box(
                    Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Panel.copy(alpha = 0.4f))
                        .clickable(onClick = onClick),
                    contentAlignment = Alignment.TopStart,
                ) {

                    AsyncImage(
                        model = pendingUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )

                }
            }
            // Pad short rows so every row keeps three equal columns
            repeat(3 - mediaItems.size) {
                // A row of more than three items gets no spacers, since repeat with a negative
                // count runs zero times.
                Spacer(Modifier.weight(1f))
            }

        }
}

/**
 * Opens a library media in the preview overlay, titled by its model's name (else [label]), with
 * its format and date as subtitle. Without a resolvable URL there is nothing to preview.
 */
internal class MediaClickHandler(
    private val url: String?,
    private val m: LibraryMedia,
    private val label: String,
    private val modelNames: Map<String, String>,
    private val preview: (MediaPreview) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (url == null) return
        val name = m.url.substringBefore('?').substringAfterLast('/')
        val fmt = name.substringAfterLast('.', "")
        preview(MediaPreview(m.kind, url, name, modelNames[m.model] ?: label, "${fmt.uppercase()} · ${(m.created_at ?: "").take(10)}", fmt))
    }
}
