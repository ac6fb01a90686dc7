package com.solvolix.app.ui

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.solvolix.app.data.Api
import com.solvolix.app.data.Artifact

/** Rendu d'un artifact : document, image, vidéo, musique, ou en attente par job_id. */
@Composable
fun ArtifactView(artifact: Artifact, api: Api, onPreview: (MediaPreview) -> Unit = {}) {
    val fu = api.fixUrl(artifact.url)
    val dlStart = tr("Téléchargement…", "Downloading…")
    val dlFail = tr("Échec du téléchargement", "Download failed")
    val shareStart = tr("Préparation du partage…", "Preparing share…")
    val shareFail = tr("Échec du partage", "Share failed")
    val docLabel = tr("Document", "Document")
    val genImage = tr("Image", "Image")
    val genVideo = tr("Vidéo", "Video")
    // A missing status counts as finished, so only an explicit non-"succeeded" status holds back
    // the media branches. The document branch does not check this flag.
    val done = artifact.status == null || artifact.status == "succeeded"
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    when {
        // Documents are matched first and regardless of status, so a document with a URL renders
        // even while its job is pending or failed.
        artifact.type == "document" && fu != null -> {
            // Fallback chain: explicit format, then the extension of the URL's last path segment,
            // then "pdf". For example, ".../report.docx" gives "docx". ".../report" yields "" from
            // substringAfterLast('.', ""), which is blank, so it becomes "pdf".
            val fmt = artifact.format
                ?: artifact.url?.substringAfterLast('/')?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
                ?: "pdf"
            val docName = artifact.title ?: docLabel
            val f = fmt.lowercase()
            val fName = docName.lowercase()
            // Avoids doubling the extension and compares case-insensitively. A title of "Plan.PDF"
            // with format "pdf" stays "Plan.PDF", while "Plan" becomes "Plan.pdf".
            val fileName = if (fName.endsWith(".$f")) docName else "$docName.$f"
            val dlLabel = tr("Télécharger", "Download")
            Row(
                Modifier
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(listOf(Color(0xA614213C), Color(0x660A1224))))
                    .border(1.dp, Color(0x387896D2), RoundedCornerShape(14.dp))
                    .combinedClickable(
                        onClick = { openDocumentPreview(onPreview, fu, fileName, docName, f) },
                        onLongClick = { shareArtifact(scope, ctx, api, fu, fileName, shareStart, shareFail) },
                    )
                    .padding(12.dp)
                    .widthIn(max = 340.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tile's gradient depends on the lowercased format.
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(docFmtGradient(f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(VyIcons.Docs, null, Modifier.size(20.dp), tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        docName,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFFE9EDF5),
                        textAlign = textAlignFor(docName),
                        maxLines = 2,
                    )
                    Text(
                        f.uppercase(),
                        fontSize = 11.5.sp,
                        color = Color(0x8CC8D4E8),
                        letterSpacing = 0.5.sp,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .border(1.dp, Ice.copy(alpha = 0.30f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        VyIcons.Download,
                        dlLabel,
                        Modifier.size(16.dp),
                        tint = Ice.copy(alpha = 0.8f),
                    )
                }
            }
        }
        done && fu != null && artifact.type == "image" -> {
            // The URL's last segment is used as the file name only when it contains a dot.
            // Otherwise the name is built from title and format, e.g. "image.png" when both are
            // null.
            val fname = artifact.url?.substringAfterLast('/')?.takeIf { '.' in it }
                ?: "${artifact.title ?: "image"}.${artifact.format ?: "png"}"
            AsyncImage(
                model = fu,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, CardLine, RoundedCornerShape(12.dp))
                    .combinedClickable(
                        onClick = { openImagePreview(onPreview, fu, fname, artifact, genImage) },
                        onLongClick = { shareArtifact(scope, ctx, api, fu, fname, shareStart, shareFail) },
                    ),
            )
        }
        done && fu != null && artifact.type == "video" -> {
            val fname = artifact.url?.substringAfterLast('/')?.takeIf { '.' in it }
                ?: "${artifact.title ?: "video"}.${artifact.format ?: "mp4"}"
            // Vraie lecture intégrée (VideoView, API Android native, sans dépendance).
            var playing by remember(fu) { mutableStateOf(false) }
            val vv = remember(fu) { mutableStateOf<VideoView?>(null) }
            // Drops the VideoView reference when fu changes or this branch leaves composition.
            DisposableEffect(fu) { onDispose { vv.value = null } }
            val dlCircle = tr("Télécharger", "Download")
            val expandLabel = tr("Agrandir", "Expand")
            Box(
                Modifier
                    .padding(vertical = 4.dp)
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black)
                    .border(1.dp, CardLine, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The VideoView is only created after the poster is tapped. Until then only the
                // poster image is loaded.
                if (playing) {
                    AndroidView(
                        factory = { c ->
                            VideoView(c).apply {
                                setVideoURI(Uri.parse(fu))
                                // Playback starts as soon as the stream is prepared. Looping is
                                // off, so it stops at the end.
                                setOnPreparedListener { mp -> mp.isLooping = false; start() }
                                // Kept so the tap handler below can reach the player that the
                                // factory created.
                                vv.value = this
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable {
                                // Tapping toggles pause and resume. It does nothing until the
                                // factory has stored the view.
                                vv.value?.let { if (it.isPlaying) it.pause() else it.start() }
                            },
                    )
                } else {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .combinedClickable(
                                onClick = { playing = true },
                                onLongClick = { shareArtifact(scope, ctx, api, fu, fname, shareStart, shareFail) },
                            ),
                    ) {
                        VideoPosterImage(fu, Modifier.fillMaxSize())
                        Box(
                            Modifier
                                .align(Alignment.Center)
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(Ice.copy(alpha = 0.25f))
                                .border(1.dp, Ice.copy(alpha = 0.55f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { Icon(VyIcons.Play, null, Modifier.size(20.dp), tint = Color.White) }
                    }
                }
                // Declared after the content so both corner buttons draw above the video or poster
                // in this Box.
                IconButton(
                    onClick = { download(ctx, fu, fname, dlStart, dlFail) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color(0x99050810)),
                ) {
                    Icon(VyIcons.Download, dlCircle, Modifier.size(15.dp), tint = NeonCyanSoft)
                }
                // Expand sits top-start and download sits top-end, so the two buttons never
                // overlap.
                IconButton(
                    onClick = { openVideoPreview(onPreview, fu, fname, artifact, genVideo) },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color(0x99050810)),
                ) {
                    Icon(VyIcons.OpenInNew, expandLabel, Modifier.size(15.dp), tint = NeonCyanSoft)
                }
            }
        }
        done && fu != null && artifact.type == "music" -> {
            var playing by remember { mutableStateOf(false) }
            val mp = remember { MediaPlayer() }
            val fname = artifact.url?.substringAfterLast('/')?.takeIf { '.' in it }
                ?: "${artifact.title ?: "piste"}.${artifact.format ?: "mp3"}"
            DisposableEffect(fu) { onDispose { mp.release() } }
            Row(
                Modifier
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0x8C101C33))
                    .border(1.dp, Color(0x2E7896DC), RoundedCornerShape(12.dp))
                    .combinedClickable(
                        onClick = { },
                        onLongClick = { shareArtifact(scope, ctx, api, fu, fname, shareStart, shareFail) },
                    )
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // togglePlayback receives the state from before the flip, and the icon then
                // follows the new value.
                IconButton(onClick = { togglePlayback(mp, fu, playing); playing = !playing }) {
                    Icon(if (playing) VyIcons.Pause else VyIcons.Play, null, tint = Ember)
                }
                Text(tr("Piste musicale", "Music track"), Modifier.weight(1f), color = TextMain, fontSize = 14.5.sp)
                IconButton(onClick = { download(ctx, fu, fname, dlStart, dlFail) }) {
                    Icon(VyIcons.Download, null, tint = Color.White)
                }
            }
        }
        // This case is reached only when no branch above matched. Because the media branches
        // require done, failed or refunded images, videos and tracks land here. Failed documents
        // with a URL do not.
        artifact.status == "failed" || artifact.status == "refunded" ->
            Text(
                tr("✗ Annulé — crédits remboursés", "✗ Cancelled — credits refunded"),
                color = TextDim,
                fontSize = 14.5.sp,
            )
        // A pending artifact with a job id shows progress. If no branch matches, for example a
        // pending artifact without a job id, nothing is rendered.
        artifact.job_id != null -> Row(
            Modifier.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ThinkingDots(); Spacer(Modifier.width(8.dp))
            Text(
                tr("Création… (tâche #${artifact.job_id})", "Creating… (job #${artifact.job_id})"),
                color = TextDim,
                fontSize = 14.5.sp,
            )
        }
    }
}
