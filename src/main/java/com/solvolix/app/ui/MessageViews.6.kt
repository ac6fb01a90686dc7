package com.solvolix.app.ui

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import com.solvolix.app.data.Api
import com.solvolix.app.data.Artifact
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ArtifactView(
    artifact: Artifact,
    api: Api,
    onMediaAction: (MediaPreview) -> Unit = {}
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // All download buttons in this composable share these two messages.
    val startMsg = "Downloading…"
    val failMsg = "Download failed"

    // kind is matched exactly, so any spelling not listed falls through to the plain text card.
    when (artifact.kind) {
        "pdf", "docs", "word", "excel", "sheet", "spreadsheet", "ppt", "presentation", "slides", "document" -> {
            // With no url, body is used as the link.
            val docUrl = artifact.url ?: artifact.body
            val docTitle = artifact.title ?: "Document"
            val docFormat = artifact.format ?: "pdf"
            // With no title and no format this gives "Document.pdf".
            val docName = "$docTitle.$docFormat"
            val onDownload: () -> Unit = {
                scope.launch { downloadArtifact(ctx, api, docUrl, docName, startMsg, failMsg) }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(VSurface2)
                    .padding(14.dp)
            ) {
                Text(docTitle, color = VCream, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // A blank body shows "Uploaded file", and maxLines keeps a long body to one line.
                Text(artifact.body.ifBlank { "Uploaded file" }, color = VCream3, fontSize = 11.sp, maxLines = 1)
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The preview gets the format twice: uppercased as a label ("pdf" becomes
                    // "PDF") and unchanged as the extension.
                    TextButton(onClick = {
                        onMediaAction(MediaPreview("document", docUrl, docName, docTitle, docFormat.uppercase(Locale.ROOT), docFormat))
                    }, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(VAccent)) { Text("View", color = VAccentInk, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    TextButton(onClick = onDownload, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(VMono.copy(alpha = 0.45f))) { Text("Download", color = VSurface, fontSize = 11.sp) }
                }
            }
        }
        "image" -> {
            val imageUrl = artifact.url ?: artifact.body
            // With no title and no format this gives "image.png".
            val imageName = "${artifact.title ?: "image"}.${artifact.format ?: "png"}"
            val fallbackTitle = "Image"
            val onDownload: () -> Unit = {
                scope.launch { downloadArtifact(ctx, api, imageUrl, imageName, startMsg, failMsg) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    artifact.title ?: fallbackTitle,
                    color = VCream3, fontSize = 12.sp,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // Locale.ROOT keeps the uppercased format the same whatever the device locale is.
                TextButton(
                    onClick = {
                        onMediaAction(MediaPreview("image", imageUrl, imageName, artifact.title ?: fallbackTitle, (artifact.format ?: "png").uppercase(Locale.ROOT)))
                    },
                    modifier = Modifier.clip(CircleShape).background(VMono.copy(alpha = 0.55f)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) { Text("View", color = VSurface, fontSize = 11.sp) }
                TextButton(
                    onClick = onDownload,
                    modifier = Modifier.clip(CircleShape).background(VMono.copy(alpha = 0.55f)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) { Text("Save", color = VSurface, fontSize = 11.sp) }
            }
        }
        "video" -> {
            val videoUrl = artifact.url ?: artifact.body
            // With no title and no format this gives "video.mp4".
            val videoName = "${artifact.title ?: "video"}.${artifact.format ?: "mp4"}"
            val fallbackTitle = "Video"
            // Both states are keyed on artifact.id, so another artifact in this slot starts out
            // stopped with no view.
            var isPlaying by remember(artifact.id) { mutableStateOf(false) }
            var videoViewRef by remember(artifact.id) { mutableStateOf<VideoView?>(null) }
            // Stop the shared VideoView when this artifact leaves the composition.
            DisposableEffect(artifact.id) {
                onDispose {
                    videoViewRef?.stopPlayback()
                    videoViewRef = null
                }
            }
            val cardShape = RoundedCornerShape(14.dp)
            Column(Modifier.fillMaxWidth()) {
                AndroidView(
                    factory = { c ->
                        VideoView(c).apply {
                            // The buttons and the dispose step reach the view only through this
                            // reference, which stays null until the factory runs.
                            videoViewRef = this
                            setVideoURI(videoUrl.toUri())
                            // Playing to the end sets isPlaying back to false, so the label
                            // returns to Play.
                            setOnCompletionListener { isPlaying = false }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(cardShape)
                        .background(Color.Black)
                )
                val onDownload: () -> Unit = {
                    scope.launch { downloadArtifact(ctx, api, videoUrl, videoName, startMsg, failMsg) }
                }
                Row(
                    Modifier.padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A click before the view exists does nothing, and isPlaying is left
                    // unchanged.
                    TextButton(
                        onClick = {
                            val view = videoViewRef ?: return@TextButton
                            isPlaying = if (isPlaying) { view.pause(); false } else { view.start(); true }
                        },
                        modifier = Modifier.clip(CircleShape).background(VMono.copy(alpha = 0.45f)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) { Text(if (isPlaying) "Pause" else "Play", color = VSurface, fontSize = 11.sp) }
                    TextButton(
                        onClick = {
                            onMediaAction(MediaPreview("video", videoUrl, videoName, artifact.title ?: fallbackTitle, (artifact.format ?: "mp4").uppercase(Locale.ROOT)))
                        },
                        modifier = Modifier.clip(CircleShape).background(VMono.copy(alpha = 0.45f)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) { Text("View", color = VSurface, fontSize = 11.sp) }
                    TextButton(
                        onClick = onDownload,
                        modifier = Modifier.clip(CircleShape).background(VMono.copy(alpha = 0.45f)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) { Text("Download", color = VSurface, fontSize = 11.sp) }
                }
            }
        }
        "audio" -> {
            val audioUrl = artifact.url ?: artifact.body
            // With no title and no format this gives "audio.mp3".
            val audioName = "${artifact.title ?: "audio"}.${artifact.format ?: "mp3"}"
            // Keyed on audioUrl like the player below, so a different track starts out stopped.
            var isPlaying by remember(audioUrl) { mutableStateOf(false) }
            val onDownload: () -> Unit = {
                scope.launch { downloadArtifact(ctx, api, audioUrl, audioName, startMsg, failMsg) }
            }
            // One player per track, released when the track leaves the composition.
            val player = remember(audioUrl) { MediaPlayer() }
            // Keyed on the player instance, so when audioUrl changes the previous player is
            // released before the new one takes over.
            DisposableEffect(player) {
                onDispose {
                    // runCatching keeps an error from release() from escaping disposal.
                    runCatching { player.release() }
                }
            }
            Row(
                Modifier.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("\u266A", color = VAccent, fontSize = 14.sp)
                Column(Modifier.weight(1f, fill = false)) {
                    Text(artifact.title ?: "Audio", color = VCream, fontSize = 12.sp)
                    Text("Audio", color = VCream3, fontSize = 12.sp)
                }
                TextButton(
                    onClick = {
                        if (isPlaying) {
                            player.pause()
                            isPlaying = false
                        } else {
                            // Playback restarts from the beginning: the source is re-prepared on every play.
                            try {
                                // reset() returns the player to the idle state, the only state
                                // that accepts setDataSource, so a second Play after a pause or
                                // completion can set the source again.
                                player.reset()
                                player.setDataSource(audioUrl)
                                player.prepareAsync()
                                // isPlaying turns true only here, once preparation finishes, so
                                // the button keeps reading Play while the stream buffers.
                                player.setOnPreparedListener { prepared ->
                                    prepared.start()
                                    isPlaying = true
                                }
                                player.setOnCompletionListener { isPlaying = false }
                            } catch (_: Exception) {}
                        }
                    },
                    modifier = Modifier.clip(CircleShape).background(VMono.copy(alpha = 0.45f)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) { Text(if (isPlaying) "Pause" else "Play", color = VSurface, fontSize = 11.sp) }
                TextButton(onClick = onDownload,
                    modifier = Modifier.clip(CircleShape).background(VMono.copy(alpha = 0.45f)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) { Text("Download", color = VSurface, fontSize = 11.sp) }
            }
        }
        else -> {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(VSurface2).padding(12.dp)) {
                // Unknown kinds with no title show the kind string itself as the heading.
                Text(artifact.title ?: artifact.kind, color = VCream, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Text(artifact.body, color = VCream2, fontSize = 12.sp)
            }
        }
    }
}

/** Enqueues a download via the system DownloadManager into Downloads/SOLVOLIX/. */
fun download(ctx: Context, url: String, name: String, startMsg: String = "Downloading…", failMsg: String = "Download failed") {
    // Any failure from the service lookup through enqueue shows failMsg instead of throwing to the
    // caller.
    try {
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(url.toUri())
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SOLVOLIX/" + name.replace("/", "-"))
        dm.enqueue(req)
        // Shown only after enqueue returns, so it confirms queuing, not a finished download.
        Toast.makeText(ctx, startMsg, Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        Toast.makeText(ctx, failMsg, Toast.LENGTH_SHORT).show()
    }
}

fun copyMessageText(ctx: Context, view: View, text: String, msg: String) {
    // Blank text writes nothing to the clipboard and gives no haptic feedback or toast.
    if (text.isBlank()) return
    // Errors are dropped silently, with no failure toast.
    try {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("SOLVOLIX", text))
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {}
}
