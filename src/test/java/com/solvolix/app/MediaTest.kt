/*
 * Shows the library screen, a single assistant reply and the skills screen in a Compose host,
 * against a MockWebServer whose dispatcher answers by path. Before showing a screen, each test may
 * swap the library body or flip a status field, because the dispatcher reads these at request
 * time. setUp points the Store at the fake server and gives it a token, so every request the
 * screens make lands there and media urls carry that token. The helpers poll while idling the main
 * looper, because the screens' effects resume on the main dispatcher. Share checks read the
 * started chooser intent and the file copied into the cache directory.
 */
package com.solvolix.app

import android.app.Application
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Api
import com.solvolix.app.data.Artifact
import com.solvolix.app.data.Message
import com.solvolix.app.data.Store
import com.solvolix.app.ui.AssistantMessage
import com.solvolix.app.ui.LibraryScreen
import com.solvolix.app.ui.MediaPreview
import com.solvolix.app.ui.SOLVOLIXTheme
import com.solvolix.app.ui.SkillsScreen
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Library (« Mes créations »), artifacts in a reply, and the skills screen, against a fake server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MediaTest {
    /**
     * One application context serves the Store, the Robolectric shadows and the cache-directory
     * checks, so all of them see the same files and started activities.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    // createComposeRule hosts the screens in a bare ComponentActivity, which the app's manifest lacks.
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // Runs before the compose rule at order 1 launches its host activity, so the shadow
        // package manager can resolve ComponentActivity when the rule starts it.
        override fun before() { shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java)) }
    }
    // Effects run on the UI thread as in the app (the rule's default dispatcher would resume them on IO threads).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createComposeRule(Dispatchers.Main)
    /**
     * The screens receive this Store directly, so the server and token set in setUp are the ones
     * they read.
     */
    private val store = Store(ctx)
    private val server = MockWebServer()
    /**
     * Artifact urls are under /app/..., while the dispatcher answers under /api/app/.... The
     * expected previews below show how the app rewrites them: /app/media/a.png becomes
     * <server>/api/app/media/a.png?token=t1, and /app/chat/file/r.pdf becomes
     * <server>/api/app/file/r.pdf?token=t1.
     */
    private var library = """{"media":[{"id":1,"kind":"image","model":"flux","created_at":"2026-01-02 10:00","url":"/app/media/a.png"},
        {"id":2,"kind":"video","url":"/app/media/v.mp4"},{"id":3,"kind":"music","url":"/app/media/s.mp3"}],
        "documents":[{"url":"/app/chat/file/r.pdf","title":"Rapport","format":"pdf","created_at":"2026-02-03"}]}"""
    /**
     * The dispatcher reads these status fields on each request, so a test can change them between
     * loads. The skills retry test flips two of them before pressing retry.
     */
    private var libraryStatus = 200
    private var skillsStatus = 200
    private var mineStatus = 200

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Drops the query string before matching, so the token-bearing download and share urls
            // still hit the canned "FILE" body.
            override fun dispatch(request: RecordedRequest) = when (request.path!!.substringBefore('?')) {
                "/api/app/library" -> MockResponse().setResponseCode(libraryStatus).setBody(library)
                "/api/app/models" -> MockResponse().setBody("""[{"id":"flux","name":"Flux Pro"}]""")
                "/api/app/media/a.png", "/api/app/file/r.pdf" -> MockResponse().setBody("FILE")
                "/api/app/agent/skills" -> MockResponse().setResponseCode(skillsStatus).setBody("""{"skills":[
                    {"id":"user-1","name":{"fr":"Résumé","en":"Summary"}},
                    {"id":"s2","name":{"fr":"Traduction","en":"Translation"}},
                    {"id":"s3","name":{"fr":"Météo","en":"Weather"},"triggers":["pluie"]}]}""")
                "/api/app/agent/my-skills" -> MockResponse().setResponseCode(mineStatus).setBody("""{"skills":[{"id":"mine-1","name":{"fr":"Résumé","en":"Summary"},"status":"pending"}]}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The token given here reappears as the token query parameter on every media and file url
        // that the tests expect.
        store.server = server.url("/").toString()
        store.token = "t1"
        // FileProvider caches its roots for the process, while each test gets a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Each test gets its own server and port, because setUp starts a new one.
     */
    @After fun tearDown() = server.shutdown()

    /**
     * Wraps every screen in the app theme, as the app itself would.
     */
    private fun show(content: @Composable () -> Unit) = rule.setContent { SOLVOLIXTheme(content) }

    /**
     * Polls for up to 20 seconds and idles the main looper on each pass, so work posted after a
     * network reply runs before the node lookup.
     */
    private fun waitText(text: String) = rule.waitUntil(20_000) {
        ShadowLooper.idleMainLooper()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * onNode fails unless exactly one node matches. This relies on the photo tab holding a single
     * clickable item inside the lazy, index-scrollable container.
     */
    private fun photoTile() = rule.onNode(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))

    /**
     * The top edge in root coordinates, used only to compare the vertical order of labels.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The share sheet was opened on a copy of the file in the cache, through the app's FileProvider. */
    private fun assertShared(name: String) {
        // The file is fetched and copied before the share starts, so this polls until some
        // activity has been started.
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); shadowOf(ctx).peekNextStartedActivity() != null }
        // Reading nextStartedActivity removes it from the shadow's queue, so each share is
        // inspected once.
        val chooser = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real SEND intent inside EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream uri must come from the app's own FileProvider authority for the receiving app
        // to read it.
        assertEquals("com.solvolix.app.files", uri.authority)
        // The cached copy holds the fake server's "FILE" body under the expected name. Clearing
        // the FileProvider cache in setUp keeps its roots on this test's cache directory.
        assertEquals("FILE", File(ctx.cacheDir, "shared/$name").readText())
    }

    /**
     * The fixture has one image, one video and one music item. "Vidéos (2)" therefore counts the
     * video and the track together, and music gets its own section in that tab.
     */
    @Test fun libraryTabsCountAndEachItemOpensThePreview() {
        show { LibraryScreen(store) {} }
        waitText("Photos")
        rule.onNodeWithText("Photos (1)").assertExists()
        rule.onNodeWithText("Vidéos (2)").assertExists()
        // The photo tile opens the preview, titled by its model.
        photoTile().performClick()
        // The preview title is the model id flux, mapped through /api/app/models to that model's
        // display name.
        rule.onNodeWithText("Flux Pro").assertExists()
        // The subtitle joins the upper-cased file extension and the date part of created_at,
        // without the time.
        rule.onNodeWithText("PNG · 2026-01-02").assertExists()
        // Closes the overlay first, so the tab row below can be clicked.
        rule.onNodeWithContentDescription("Fermer").performClick()

        rule.onNodeWithText("Vidéos (2)").performClick()
        rule.onNodeWithText("Musique").assertExists()
        // A raw touch at the label's center reaches the gesture handler that encloses it.
        rule.onNodeWithText("Piste musicale").performTouchInput { click() }
        rule.onNodeWithText("Lecture audio").assertExists()
        rule.onNodeWithContentDescription("Fermer").performClick()

        rule.onNodeWithText("Documents (1)").performClick()
        rule.onNodeWithText("Rapport").performTouchInput { click() }
        // A document preview shows this notice instead of rendering the file.
        rule.onNodeWithText("Aperçu du document — téléchargez-le pour l'ouvrir.").assertExists()
    }

    @Test fun overlayDownloadEnqueuesAndShareOpensTheShareSheet() {
        show { LibraryScreen(store) {} }
        waitText("Photos")
        photoTile().performClick()
        rule.onNodeWithText("Télécharger").performClick()
        val dm = ctx.getSystemService(DownloadManager::class.java)!!
        // Exactly one request is queued in the shadow DownloadManager.
        assertEquals(1, shadowOf(dm).requestCount)
        dm.query(DownloadManager.Query()).use {
            it.moveToFirst()
            // The queued uri is the rewritten /api url with the token appended as a query
            // parameter.
            assertEquals("${store.server}/api/app/media/a.png?token=t1", it.getString(it.getColumnIndex(DownloadManager.COLUMN_URI)))
        }

        rule.onNodeWithText("Partager").performClick()
        assertShared("a.png")
    }

    @Test fun emptyLibraryShowsItsText() {
        // An empty object has neither media nor documents, so the screen falls back to its
        // empty-state text.
        library = "{}"
        show { LibraryScreen(store) {} }
        waitText("Aucune création pour l'instant.")
    }

    @Test fun failedLibraryLoadShowsTheError() {
        libraryStatus = 500
        // On a 500, the screen shows the body's error field as its message.
        library = """{"error":"Bibliothèque indisponible"}"""
        show { LibraryScreen(store) {} }
        waitText("Bibliothèque indisponible")
    }

    @Test fun replyArtifactsShowOpenPendingAndLongPressShares() {
        // Collects what the reply passes to onMediaClick, in click order, instead of opening an
        // overlay.
        val previews = mutableListOf<MediaPreview>()
        // One artifact of each kind, plus a running video job that has a job id and no url.
        val m = Message(role = "assistant", artifacts = listOf(
            Artifact(type = "image", url = "/app/media/a.png"),
            Artifact(type = "document", url = "/app/chat/file/r.pdf", title = "Rapport"),
            Artifact(type = "video", url = "/app/media/v.mp4", title = "Clip"),
            Artifact(type = "music", url = "/app/media/s.mp3"),
            Artifact(type = "video", status = "running", job_id = 7),
        ))
        // The Api is built on the same Store, so its urls resolve against the fake server with
        // token t1.
        show { AssistantMessage(m, Api(store), 0, onMediaClick = { previews += it }) }
        // The document card shows its format label, derived from the url's extension.
        rule.onNodeWithText("PDF").assertExists()
        rule.onNodeWithText("Piste musicale").assertExists()
        // A running artifact shows a progress line with its job id instead of media.
        rule.onNodeWithText("Création… (tâche #7)").assertExists()

        // Relies on the image being the first clickable node in the reply.
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        rule.onNodeWithText("Rapport").performTouchInput { click() }
        rule.onNodeWithContentDescription("Agrandir").performClick()
        val base = "${store.server}/api/app"
        // Only the three clicked artifacts appear, in click order. The untitled image takes
        // "Image" as its title and the last url segment as its name. The titled document becomes
        // "Rapport.pdf", which is the title plus the url's extension.
        assertEquals(listOf(
            MediaPreview("image", "$base/media/a.png?token=t1", "a.png", "Image", "PNG", "png"),
            MediaPreview("document", "$base/file/r.pdf?token=t1", "Rapport.pdf", "Rapport", "PDF", "pdf"),
            MediaPreview("video", "$base/media/v.mp4?token=t1", "v.mp4", "Clip", "MP4", "mp4"),
        ), previews)

        // The long press times out on the UI thread's clock, which the looper advances.
        rule.onNodeWithText("Rapport").performTouchInput { down(center) }
        // Moving the main looper's clock one second forward passes the long-press timeout while
        // the finger is still down, so lifting it counts as a long press.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        rule.onNodeWithText("Rapport").performTouchInput { up() }
        // The shared copy is named like the preview: the title plus the extension.
        assertShared("Rapport.pdf")
    }

    @Test fun skillsMineFirstThenCatalogueAndSearchNarrowsBoth() {
        show { SkillsScreen(store) {} }
        waitText("Catalogue · 2")
        // The owned copy of user-1 shows once, in « mine », above the catalogue.
        assertEquals(1, rule.onAllNodesWithText("Résumé").fetchSemanticsNodes().size)
        rule.onNodeWithText("En attente").assertExists()
        // "Catalogue · 2" is the three catalogue skills minus the one already owned.
        assertTrue(top("Résumé") < top("Catalogue · 2") && top("Catalogue · 2") < top("Traduction"))

        // "pluie" matches only s3, and only through its triggers. So « mine » shows no result, and
        // the catalogue narrows to one.
        rule.onNode(hasSetTextAction()).performTextInput("pluie")
        rule.onNodeWithText("Aucun résultat.").assertExists()
        rule.onNodeWithText("Catalogue · 1").assertExists()
        rule.onNodeWithText("Météo").assertExists()
    }

    @Test fun skillsFailedLoadShowsRetryThatReloads() {
        skillsStatus = 500
        show { SkillsScreen(store) {} }
        // The catalogue request fails, so the retry button appears.
        waitText("Réessayer")
        // A failed personal list alone leaves the catalogue showing, with « mine » empty.
        skillsStatus = 200; mineStatus = 500
        rule.onNodeWithText("Réessayer").performClick()
        // With the personal list failed, no catalogue entry is hidden as owned, so all three show.
        waitText("Catalogue · 3")
        rule.onNodeWithText("Aucune compétence personnelle.").assertExists()
    }
}
