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
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import coil.compose.AsyncImage
import com.solvolix.app.data.Api
import com.solvolix.app.data.Artifact
import com.solvolix.app.data.Message
import kotlinx.coroutines.CoroutineScope

/*
 * A top-level composable lambda that draws a 20 dp download icon tinted ember and leaves it out of
 * accessibility announcements.
 */
private val downloadIcon = @Composable {
    Icon(
        VyIcons.Download,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Ember,
    )
}

/** Un message de l'assistant : panneau « réflexion », log d'activité, markdown, outils, UI riches. */
@Composable
fun AssistantMessage(
    m: Message, api: Api, thinkingSecs: Int, messageIndex: Int = -1,
    onUiEvent: (Int, Int, Int, String) -> Unit = { _, _, _, _ -> },
    onUiAction: (Int, Int, Int, String) -> Unit = { _, _, _, _ -> },
    onMediaClick: (MediaPreview) -> Unit = {},
) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val copyLabel = tr("Copié", "Copied")
    // Sens du texte de la réponse (LTR/RTL).
    val rtl = isRtlText(m.content)
    Column(Modifier.fillMaxWidth()) {
        // — Panneau de réflexion —
        if (!m.thinking.isNullOrBlank()) {
            // The state lives inside the if, so it starts collapsed and resets whenever the
            // thinking text becomes blank and later returns.
            var expanded by remember { mutableStateOf(false) }
            Text(
                (if (expanded) "▾ " else "▸ ") + tr("réflexion…", "thinking…"),
                color = TextDim, fontSize = 13.5.sp,
                modifier = Modifier.clickable { expanded = !expanded },
            )
            if (expanded) {
                // Le texte de réflexion étant la langue du modèle, fixer son sens pour les RTL.
                val thinkingRtl = isRtlText(m.thinking)
                // The thinking direction is detected separately from the answer's, since the two
                // texts can be in different scripts.
                CompositionLocalProvider(LocalLayoutDirection provides
                    if (thinkingRtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
                // IntrinsicSize.Min bounds the row to the text's height, so the 2 dp accent bar's
                // fillMaxHeight matches the text instead of stretching to the parent's maximum.
                Row(
                    Modifier.padding(top = 4.dp, bottom = 4.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0x4D182A4A))
                        .height(IntrinsicSize.Min),
                ) {
                    Box(Modifier.width(2.dp).fillMaxHeight().background(Color(0x59789BDC)))
                    // Left and Right are absolute alignments, so the chosen side holds regardless
                    // of the surrounding layout direction.
                    Text(
                        m.thinking, color = TextDim.copy(alpha = .8f), fontSize = 13.sp,
                        fontStyle = FontStyle.Italic,
                        textAlign = if (thinkingRtl) TextAlign.Right
                                    else TextAlign.Left,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
                }
            }
        }
        // — État « réflexion » hors panneau (avant le premier token) —
        if (m.streaming && m.content.isEmpty()) {
            // The dots show only while streaming before the first content token, and vanish once
            // content arrives.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ThinkingDots()
                Spacer(Modifier.width(8.dp))
                Text(
                    "${tr("réflexion", "thinking")}… ${thinkingSecs}s",
                    color = TextDim, fontSize = 14.5.sp,
                )
            }
        }
        // — Activité d'outil —
        if (m.activity != null) {
            Text("⚙ ${m.activity}…", color = EmberLight, fontSize = 13.5.sp)
        }
        // — Contenu markdown (avec copie) —
        if (m.content.isNotEmpty()) {
            // Ancrer ce bloc markdown dans le sens du texte.
            CompositionLocalProvider(LocalLayoutDirection provides
                if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
                MarkdownContent(m.content, rtl, { copyMessageText(ctx, view, m.content, copyLabel) })
            }
        }
        // — Erreur —
        if (m.error != null) {
            Text("⚠ ${m.error}", color = Color(0xFFFF8A80), fontSize = 14.5.sp)
        }
        // — Artefacts —
        if (!m.artifacts.isNullOrEmpty()) {
            Spacer(Modifier.height(8.dp))
            // The condition above already checked that artifacts is non-null and non-empty.
            m.artifacts!!.forEach { a -> ArtifactView(a, api, onMediaClick) }
        }
        // — UI riches —
        UiEventViews(
            m, messageIndex,
            { b, i, v -> onUiEvent(messageIndex, b, i, v) },
            { b, i, a -> onUiAction(messageIndex, b, i, a) },
        )
        // — Journal d'outils —
        if (!m.tool_log.isNullOrEmpty() && !m.streaming) {
            // Only shown after streaming ends. A null tool name renders as "?", so tools "search"
            // and null give "⚙ search · ?".
            Text(
                "⚙ " + m.tool_log!!.joinToString(" · ") { it.tool ?: "?" },
                color = TextDim.copy(alpha = .7f), fontSize = 12.5.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MarkdownContent(content: String, alignEnd: Boolean, onLongClick: () -> Unit) {
    // The text is parsed again only when content changes, not on every recomposition.
    val blocks = remember(content) { markdownBlocks(content) }
    // combinedClickable requires an onClick, so an empty one is given. A long press anywhere in
    // the message calls onLongClick, and a tap does nothing.
    Column(Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = {})) {
        blocks.forEach { block ->
            when (block) {
                is MdBlock.CodeBlock -> Box(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0C1526)).border(1.dp, Color(0x2E7896DC), RoundedCornerShape(10.dp))
                        .padding(12.dp)
                ) {
                    // Code is shown as is, without renderMarkdown, so markdown characters stay
                    // literal.
                    Text(block.code, color = Color(0xFFD7E0EE), fontSize = 13.5.sp, fontFamily = FontFamily.Monospace)
                }
                is MdBlock.TextBlock -> {
                    val src = block.src
                    // Blank text blocks are skipped so that they add no empty rows between other
                    // blocks.
                    if (src.isNotBlank()) Text(
                        renderMarkdown(src), color = TextMain, fontSize = 16.sp,
                        textAlign = if (alignEnd) TextAlign.Right else TextAlign.Left
                    )
                }
                is MdBlock.TableBlock -> MdTable(block)
            }
        }
    }
}

@Composable
internal fun MdTable(b: MdBlock.TableBlock) {
    val cols = b.header
    // An empty header list renders nothing at all, including any body rows.
    if (cols.isEmpty()) return
    val lineColor = Color(0x33789BDC)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, lineColor, RoundedCornerShape(10.dp))
            .background(Panel.copy(alpha = 0.35f))
    ) {
        // Header row — only when the table actually has a header (at least one
        // non-blank cell).
        val hasHeader = cols.any { it.isNotBlank() }
        if (hasHeader) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Panel2.copy(alpha = 0.6f)),
                verticalAlignment = Alignment.Top
            ) {
                cols.forEach { h ->
                    Text(
                        renderInline(h),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp, vertical = 7.dp),
                        color = EmberLight,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // A divider goes above every row except the first one when no header was drawn, so lines
        // only ever separate rows from each other or from the header.
        b.rows.forEachIndexed { idx, row ->
            if (hasHeader || idx > 0) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(lineColor)
                )
            }
            // Each cell takes an equal share of its own row, so a row whose cell count differs
            // from the header's will not line up with the header columns.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                row.forEach { cell ->
                    Text(
                        renderInline(cell),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp, vertical = 7.dp),
                        color = TextMain,
                        fontSize = 13.5.sp
                    )
                }
            }
        }
    }
}

@Composable
fun ThinkingDots() {
    val transition = rememberInfiniteTransition(label = "dots")
    Row(verticalAlignment = Alignment.Top) {
        // The fixed count of three keeps the animation calls in the same order on every
        // recomposition.
        for (i in 0..2) {
            // Dot i starts 200 ms after the previous one (0, 200, 400 ms) and fades 0.25 to 1 over
            // 600 ms, then back, so the pulse travels across the dots.
            val alpha by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(600, delayMillis = i * 200),
                    RepeatMode.Reverse
                ),
                label = "d$i"
            )
            Box(
                Modifier
                    .padding(2.dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(Ember.copy(alpha = alpha))
            )
        }
    }
}

/** Rendu d'un artifact : document, image, vidéo, musique, ou en attente par job_id. */
@OptIn(ExperimentalFoundationApi::class)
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

/** Opens a document artifact in the preview overlay, its format as subtitle. */
fun openDocumentPreview(onPreview: (MediaPreview) -> Unit, url: String, fileName: String, title: String, fmt: String) =
    onPreview(MediaPreview("document", url, fileName, title, fmt.uppercase(), fmt))

/** Opens an image artifact in the preview overlay; an untitled one takes [fallbackTitle]. */
fun openImagePreview(onPreview: (MediaPreview) -> Unit, url: String, fname: String, a: Artifact, fallbackTitle: String) =
    openMediaPreview("image", onPreview, url, fname, a, fallbackTitle)

/** Opens a video artifact in the preview overlay; an untitled one takes [fallbackTitle]. */
fun openVideoPreview(onPreview: (MediaPreview) -> Unit, url: String, fname: String, a: Artifact, fallbackTitle: String) =
    openMediaPreview("video", onPreview, url, fname, a, fallbackTitle)

// The file name's extension serves as format and, uppercased, as subtitle.
private fun openMediaPreview(kind: String, onPreview: (MediaPreview) -> Unit, url: String, fname: String, a: Artifact, fallbackTitle: String) {
    val fmt = fname.substringAfterLast('.', "")
    onPreview(MediaPreview(kind, url, fname, a.title ?: fallbackTitle, fmt.uppercase(), fmt))
}

/** Long-press share of an artifact: downloads it and opens the share sheet, off the caller. */
fun shareArtifact(scope: CoroutineScope, ctx: Context, api: Api, url: String, name: String, sharePrep: String, shareFail: String) =
    ShareMediaAction(scope, ctx, api, url, name, sharePrep, shareFail)()

/**
 * Plays or pauses a track; [playing] is the state before the tap. Like the preview overlay's
 * player, play re-prepares the source, so the track starts again from the beginning.
 */
fun togglePlayback(mp: MediaPlayer, url: String, playing: Boolean) {
    if (playing) { mp.pause(); return }
    try {
        mp.reset(); mp.setDataSource(url)
        mp.setOnPreparedListener { it.start() }
        mp.prepareAsync()
    } catch (_: Exception) {}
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
