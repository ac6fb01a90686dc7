/*
 * Shows one media item in a full-screen dialog, with a header (close button, title, optional
 * subtitle), a content area chosen by the item's kind, and a row with Download and Share buttons.
 * MediaPreview carries the data. MediaPreviewOverlay reads its kind and renders an image with
 * Coil, a video in an embedded VideoView, audio through a remembered MediaPlayer, or, for any
 * other kind, a document card whose icon tile is painted by docFmtGradient. Dismissing,
 * downloading and sharing are only reported through the callbacks; the overlay does none of that
 * work itself.
 */
package com.solvolix.app.ui

import android.media.MediaPlayer
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.solvolix.app.data.Api

/** What the preview overlay shows: kind (image/video/music/document), file URL and name, header texts, format. */
data class MediaPreview(
    val kind: String,
    val url: String,
    val name: String,
    val title: String,
    val subtitle: String,
    val fmt: String,
)

/** Full-screen preview for media/docs — render in-app or download to open. */
@Composable
fun MediaPreviewOverlay(
    p: MediaPreview,
    api: Api,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onShare: () -> Unit,
) {
    val dl = tr("Télécharger", "Download")
    val share = tr("Partager", "Share")
    val close = tr("Fermer", "Close")
    /**
     * usePlatformDefaultWidth = false lets the content span the whole screen width instead of the
     * platform's narrower dialog width. A back press or an outside tap calls onDismiss.
     */
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The backdrop colour has a high alpha in its ARGB value, so the screen behind barely
        // shows through.
        Box(Modifier.fillMaxSize().background(Color(0xFA050810))) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                // Header
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss) {
                        Icon(VyIcons.Close, contentDescription = close, tint = TextMain)
                    }
                    Spacer(Modifier.width(6.dp))
                    // weight(1f) gives the title column all the row width left after the close
                    // button, so long titles are cut with an ellipsis instead of pushing the row
                    // wider.
                    Column(Modifier.weight(1f)) {
                        Text(p.title, color = TextMain, fontSize = 16.5.sp, fontWeight = FontWeight.SemiBold, textAlign = textAlignFor(p.title),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A blank subtitle is skipped entirely, so the header then takes a single
                        // line.
                        if (p.subtitle.isNotBlank())
                            Text(p.subtitle, color = TextDim, fontSize = 12.5.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Content
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Kinds are matched as exact strings. Any value other than "image", "video" or
                    // "music" falls through to the document card, including different casing such
                    // as "Image".
                    when (p.kind) {
                        "image" -> AsyncImage(
                            model = p.url, contentDescription = null,
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)).border(1.dp, CardLine, RoundedCornerShape(14.dp)),
                            contentScale = ContentScale.Fit,
                        )
                        "video" -> {
                            // The factory runs only when the view is created, and there is no
                            // update block. The URI and controller are therefore set once for the
                            // lifetime of this VideoView.
                            AndroidView(
                                factory = { ctx ->
                                    VideoView(ctx).apply {
                                        setVideoURI(Uri.parse(p.url))
                                        val controller = MediaController(ctx)
                                        // Anchoring the controller to the VideoView places its
                                        // playback bar over the video. The video does not start
                                        // until the user presses play in that bar, because start
                                        // is never called here.
                                        controller.setAnchorView(this)
                                        setMediaController(controller)
                                        // Looping is turned off once the media is prepared, so
                                        // playback stops at the end instead of repeating.
                                        setOnPreparedListener { it.isLooping = false }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)
                                    .clip(RoundedCornerShape(14.dp)).background(Color.Black)
                            )
                        }
                        "music" -> {
                            // Both are keyed on p.url, so a new track gets a fresh player instead
                            // of the one released below.
                            val playing = remember(p.url) { mutableStateOf(false) }
                            val player = remember(p.url) { MediaPlayer() }
                            // Leaving the music branch, closing the dialog or changing the URL
                            // runs onDispose, which releases the player remembered for that URL.
                            DisposableEffect(p.url) { onDispose { player.release() } }
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                    .background(Panel.copy(alpha = 0.55f))
                                    .border(1.dp, CardLine, RoundedCornerShape(14.dp)).padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // One button toggles playback. While playing it pauses. Otherwise
                                // it resets the player and prepares the URL again. Example: play,
                                // pause, play starts the track over from the beginning, not from
                                // where it paused.
                                IconButton(
                                    onClick = {
                                        if (playing.value) { player.pause(); playing.value = false }
                                        else { try {
                                            // reset is called first so setDataSource can be used
                                            // on a player that has already been used. Any
                                            // exception from these calls is silently caught, which
                                            // leaves playing false and the Play icon shown.
                                            player.reset(); player.setDataSource(p.url)
                                            player.prepareAsync()
                                            // playing becomes true only when preparation finishes
                                            // and start is called, so the Play icon stays visible
                                            // while the audio buffers. The completion listener
                                            // sets it back to false when the track ends.
                                            player.setOnPreparedListener { it.start(); playing.value = true }
                                            player.setOnCompletionListener { playing.value = false }
                                        } catch (_: Exception) {} }
                                    },
                                    modifier = Modifier.size(48.dp).clip(CircleShape).background(Ember.copy(alpha = 0.18f))
                                ) {
                                    // The icon is driven by the playing state: a pause glyph drawn
                                    // as text while playing, the Play icon otherwise.
                                    if (playing.value) Text("❚❚", color = Ember, fontSize = 16.sp)
                                    else Icon(VyIcons.Play, null, tint = Ember, modifier = Modifier.size(20.dp))
                                }
                                Spacer(Modifier.width(12.dp))
                                Text(tr("Lecture audio", "Audio playback"), color = TextMain, fontSize = 15.sp)
                            }
                        }
                        else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The document card is used for every kind not matched above. It shows
                            // only metadata; no file content is loaded.
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                    .background(Color(0x990A1224)).border(1.dp, CardLine, RoundedCornerShape(14.dp)).padding(18.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The tile gradient comes from docFmtGradient. It lower-cases fmt
                                // first, so "PDF" and "pdf" give the same colours, and any
                                // unlisted format gets the fallback gradient.
                                Box(Modifier.size(54.dp).clip(RoundedCornerShape(13.dp))
                                    .background(docFmtGradient(p.fmt)), contentAlignment = Alignment.Center) {
                                    Icon(VyIcons.Docs, null, tint = Color.White, modifier = Modifier.size(26.dp))
                                }
                                Spacer(Modifier.width(14.dp))
                                Column(Modifier.weight(1f)) {
                                    // Unlike the header, the title and subtitle here have no
                                    // maxLines, so long values wrap. The subtitle line is kept
                                    // even when blank.
                                    Text(p.title, color = TextMain, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, textAlign = textAlignFor(p.title))
                                    Text(p.subtitle, color = TextDim, fontSize = 12.sp, letterSpacing = 0.5.sp)
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                            // This hint tells the user that documents are not opened in place, so
                            // Download is the way to open one.
                            Text(tr("Aperçu du document — téléchargez-le pour l'ouvrir.", "Document preview — download it to open."),
                                color = TextDim, fontSize = 13.5.sp, fontStyle = FontStyle.Italic, textAlign = TextAlign.Center)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Actions: Download (primary) + Share
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both buttons have weight(1f) and split the row width equally. Download uses
                    // filled Ember colours as the primary action, while Share is outlined.
                    Button(onClick = onDownload, modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Ember, contentColor = Bg)) {
                        Icon(VyIcons.Download, null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(dl, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    OutlinedButton(onClick = onShare, modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp)) {
                        Icon(VyIcons.Share, null, modifier = Modifier.size(17.dp), tint = EmberLight)
                        Spacer(Modifier.width(8.dp))
                        Text(share, color = TextMain, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}

/** Doc-format gradient. */
fun docFmtGradient(fmt: String): Brush = when (fmt.lowercase()) {
    "pdf" -> Brush.linearGradient(listOf(Color(0xFFA13544), Color(0xFF63212C)))
    "docx", "doc" -> Brush.linearGradient(listOf(Color(0xFF2F66B0), Color(0xFF1D4070)))
    "pptx", "ppt" -> Brush.linearGradient(listOf(Color(0xFFC07433), Color(0xFF82491C)))
    "xlsx", "xls" -> Brush.linearGradient(listOf(Color(0xFF2F8A55), Color(0xFF1D5A36)))
    else -> Brush.linearGradient(listOf(Color(0xFF5A6478), Color(0xFF3A4152)))
}
