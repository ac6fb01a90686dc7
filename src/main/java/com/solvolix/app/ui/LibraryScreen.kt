/*
 * Shows the user's saved creations fetched from the server, split into Photos, Videos (including
 * music) and Documents tabs, with a full-screen preview for a tapped item. On first composition it
 * loads the library and the model list through an `Api` built from `store`. The results feed a
 * chain of states: spinner, error text, an empty-library view, or the current tab's list. Each
 * card or row reports a tap by building a `MediaPreview`. That sets `preview`, which draws the
 * overlay whose download and share actions use the localized messages prepared at the top of
 * `LibraryScreen`.
 */
package com.solvolix.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.data.Api
import com.solvolix.app.data.Library
import com.solvolix.app.data.LibraryDoc
import com.solvolix.app.data.LibraryMedia
import com.solvolix.app.data.Store
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(store: Store, onBack: () -> Unit) {
    // Kept in `remember` so the same `Api` instance survives recompositions instead of being
    // rebuilt on every state change.
    val api = remember { Api(store) }
    val ctx = LocalContext.current
    var data by remember { mutableStateOf<Library?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Maps a model id to its display name for row labels; it stays empty when the models call
    // fails, so rows fall back to generic labels.
    var modelNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var loading by remember { mutableStateOf(true) }
    var tab by remember { mutableStateOf(0) } // 0 Photos, 1 Vidéos, 2 Documents
    // A non-null value shows the preview overlay; the card callbacks set it and dismissing the
    // overlay clears it.
    var preview by remember { mutableStateOf<MediaPreview?>(null) }
    val scope = rememberCoroutineScope()
    // The messages are resolved here in composition so the download and share lambdas, which run
    // later on taps, receive plain strings.
    val downloading = tr("Téléchargement…", "Downloading…")
    val downloadFailed = tr("Échec du téléchargement", "Download failed")
    val preparingShare = tr("Préparation du partage…", "Preparing share…")
    val shareFailed = tr("Échec du partage", "Share failed")

    // Runs once when the screen enters composition. A library failure stores its message in
    // `error`, while a models failure is ignored and leaves the map empty. `loading` turns off
    // only after both calls have finished, whatever their outcome. If the exception has no
    // message, `error` stays null and `data` stays null, so the empty-library view appears.
    LaunchedEffect(Unit) {
        try { data = api.library() } catch (e: Exception) { error = e.message }
        try { modelNames = api.models().associate { it.id to it.name } } catch (_: Exception) { }
        loading = false
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                navigationIcon = { EmberBackButton(onBack) },
                title = { Text(tr("Mes créations", "My creations"), fontWeight = FontWeight.SemiBold, color = TextMain, fontSize = 21.sp) },
                modifier = Modifier.height(72.dp),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = HeaderBg, titleContentColor = TextMain),
            )
        },
    ) { pad ->
        val images = data?.media?.filter { it.kind == "image" } ?: emptyList()
        // Media whose kind is none of image, video or music lands in no tab, yet it still keeps
        // the library from being treated as empty below.
        val videos = data?.media?.filter { it.kind == "video" } ?: emptyList()
        val music = data?.media?.filter { it.kind == "music" } ?: emptyList()
        val docs = data?.documents ?: emptyList()

        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
        ) {
            // The Videos count adds videos and music: three videos and two songs show "Videos
            // (5)". The row stays visible in every loading, error and empty state.
            TabRow(
                selectedTabIndex = tab,
                containerColor = Surface, contentColor = Ember,
                divider = {},
                tabs = {
                    listOf(
                        tr("Photos", "Photos"),
                        tr("Vidéos", "Videos"),
                        tr("Documents", "Documents"),
                    ).forEachIndexed { i, label ->
                        Tab(selected = tab == i, onClick = { tab = i },
                            text = { Text("$label (${listOf(images, videos + music, docs)[i].size})") })
                    }
                },
            )

            // The checks run in priority order: spinner while loading, then the error text, then
            // the empty-library view, and only then the selected tab's content.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Ember) }
            } else if (error != null) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(error ?: "", color = TextDim, fontSize = 15.5.sp)
                }
            } else if (data == null || (data!!.media.isEmpty() && data!!.documents.isEmpty())) {
                // This covers a library with no media and no documents at all; a single empty tab
                // is handled separately by `EmptyTab`.
                EmptyLibrary()
            } else {
                when (tab) {
                    0 -> if (images.isEmpty()) EmptyTab(tr("Aucune photo pour l'instant.", "No photos yet.")) else {
                        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            item { SectionTitle(tr("Photos", "Photos")) }
                            // `chunked(3)` makes rows of up to three thumbnails, so seven images
                            // give rows of 3, 3 and 1.
                            items(images.chunked(3)) { row -> MediaChunkRow(row, api, modelNames) { preview = it } }
                            item { Spacer(Modifier.height(8.dp)) }
                        }
                    }
                    // This tab counts as empty only when both videos and music are empty; the
                    // Music section is added only if there is at least one song.
                    1 -> if (videos.isEmpty() && music.isEmpty()) EmptyTab(tr("Aucune vidéo pour l'instant.", "No videos yet.")) else {
                        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            item { SectionTitle(tr("Vidéos", "Videos")) }
                            // Videos use rows of two, so five videos give rows of 2, 2 and 1.
                            items(videos.chunked(2)) { row -> MediaChunkRow(row, api, modelNames) { preview = it } }
                            if (music.isNotEmpty()) {
                                item { SectionTitle(tr("Musique", "Music")) }
                                items(music) { a -> MusicRow(a, api, modelNames) { preview = it } }
                            }
                            item { Spacer(Modifier.height(8.dp)) }
                        }
                    }
                    else -> if (docs.isEmpty()) EmptyTab(tr("Aucun document pour l'instant.", "No documents yet.")) else {
                        // Any tab index other than 0 or 1 lands here, so the third tab shows
                        // documents.
                        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            item { SectionTitle(tr("Documents", "Documents")) }
                            items(docs) { d -> DocCard(d, api) { preview = it } }
                            item { Spacer(Modifier.height(8.dp)) }
                        }
                    }
                }
            }
        }
    }

    // Drawn after the `Scaffold` so the overlay sits on top of it. Share shows its toast at once,
    // then runs in the screen's coroutine scope, which is cancelled when the screen leaves
    // composition.
    preview?.let { p ->
        MediaPreviewOverlay(
            p = p,
            api = api,
            onDismiss = { preview = null },
            onDownload = { download(ctx, p.url, p.name, downloading, downloadFailed) },
            onShare = {
                Toast.makeText(ctx, preparingShare, Toast.LENGTH_SHORT).show()
                scope.launch { shareMediaPreview(ctx, api, p, preparingShare, shareFailed) }
            },
        )
    }
}

@Composable
internal fun EmberBackButton(onBack: () -> Unit) {
    // Used through internal visibility by `LibraryScreen` here; the icon content comes from
    // `libraryBackIcon`.
    IconButton(onClick = onBack, content = libraryBackIcon)
}

@Composable
private fun EmptyLibrary() {
    // Centered placeholder with an icon and two lines of text, shown when the whole library has
    // nothing.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(VyIcons.Library, null, Modifier.size(48.dp), tint = TextDim)
            Spacer(Modifier.height(12.dp))
            Text(tr("Aucune création pour l'instant.", "No creations yet."), color = TextMain, fontSize = 17.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(
                tr("Demandez à l'agent une image, une vidéo, de la musique ou un document — tout apparaîtra ici.", "Ask the agent for an image, video, music or a document — everything will appear here."),
                color = TextDim,
                fontSize = 14.5.sp,
            )
        }
    }
}

@Composable
private fun EmptyTab(text: String) {
    // Placeholder for a single tab with no items, while the tab row above stays usable.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) { Text(text, color = TextDim, fontSize = 15.sp) }
}

@Composable
internal fun DocCard(d: LibraryDoc, api: Api, onPreview: (MediaPreview) -> Unit) {
    // `fixUrl` may return null; the click handler below checks for it before opening a preview.
    val url = api.fixUrl(d.url)
    // A missing format defaults to "pdf" and is lowercased, so a title "Report" with format "DOCX"
    // gives the file label "Report.docx", and no title gives "document.pdf".
    val fmt = (d.format ?: "pdf").lowercase()
    val fileLabel = "${d.title ?: "document"}.$fmt"
    val docLabel = tr("Document", "Document")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(listOf(Color(0xA614213C), Color(0x660A1224))))
            .border(1.dp, Color(0x387896D2), RoundedCornerShape(14.dp))
            .clickable {
                // Without a resolvable URL there is nothing to preview.
                if (url != null) {
                    // The arguments are kind, URL, file name, title, subtitle and format. The
                    // subtitle is the uppercased format plus the first ten characters of
                    // `created_at`. A null `created_at` leaves it as "PDF · ".
                    onPreview(
                        MediaPreview(
                            "document",
                            url,
                            fileLabel,
                            d.title ?: docLabel,
                            "${fmt.uppercase()} · ${(d.created_at ?: "").take(10)}",
                            fmt,
                        )
                    )
                }
            }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48 dp badge takes its gradient from the format through `docFmtGradient`.
        Box(
            Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(docFmtGradient(fmt)),
            contentAlignment = Alignment.Center,
        ) { Icon(VyIcons.Docs, null, Modifier.size(22.dp), tint = Color.White) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Alignment follows the title text through `textAlignFor`; a missing title passes an
            // empty string there while showing the generic label.
            Text(d.title ?: docLabel, color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = textAlignFor(d.title ?: ""), maxLines = 2)
            Text("${fmt.uppercase()} · ${(d.created_at ?: "").take(10)}", color = TextDim, fontSize = 12.5.sp)
        }
        Icon(VyIcons.Eye, null, Modifier.size(18.dp), tint = TextDim)
    }
}

/** One song of the library: tapping it opens the preview overlay, which plays it. */
@Composable
internal fun MusicRow(a: LibraryMedia, api: Api, modelNames: Map<String, String>, onPreview: (MediaPreview) -> Unit) {
    // Fallback name for a song whose model id has no entry in `modelNames`.
    val label = tr("Piste musicale", "Music track")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Panel.copy(alpha = 0.4f))
            .clickable(onClick = MediaClickHandler(api.fixUrl(a.url), a, label, modelNames, onPreview))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(VyIcons.Play, null, Modifier.size(20.dp), tint = Ember)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Shows the model's display name when the id is found, otherwise "Music track"; the
            // second line keeps the first ten characters of `created_at`.
            Text(modelNames[a.model] ?: label, color = TextMain, fontSize = 15.sp)
            Text((a.created_at ?: "").take(10), color = TextDim, fontSize = 12.5.sp)
        }
    }
}
