/*
 * Drives MainActivity's in-app update flow on Robolectric against a MockWebServer whose update
 * endpoint offers versionCode 20 and counts each check. Each test launches the activity, waits for
 * dialog text through the Compose rule, and reads the download state the app keeps in Store.
 * Download completion is simulated by setting a shadow DownloadManager request's status and
 * sending the completion broadcast. Installer and settings launches are read back from the shadow
 * context's started activities.
 */
package com.solvolix.app

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Store
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** In-app update over MainActivity; the server offers versionCode 20 (the app is 19). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * An empty rule, because ActivityScenario starts the activity itself and the rule only finds
     * and clicks nodes in whatever is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(ctx)
    private val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val server = MockWebServer()
    /**
     * Read on every dispatch, so a test must set it before launch for the offer to carry it.
     */
    private var force = false
    /**
     * Volatile because the dispatcher increments it on a server thread while waitUntil polls it on
     * the test thread.
     */
    @Volatile private var checks = 0

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/app/update") {
                    checks++
                    MockResponse().setBody("""{"android":{"versionCode":20,"versionName":"2.0","url":"${server.url("/app.apk")}"},"force":$force}""")
                } else MockResponse().setResponseCode(404)
        }
        server.start()
        // Points the app at the mock server; the trailing slash comes from url("/").
        store.server = server.url("/").toString()
        store.token = "session"
        store.lang = "en"
        // Robolectric numbers downloads from 0, a device from 1 (the app takes id <= 0 for none).
        dm.enqueue(DownloadManager.Request(Uri.parse(server.url("/other").toString())))
    }

    @After fun tearDown() = server.shutdown()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Matches by substring and throws when nothing matches within ms, so a call both waits and
     * asserts.
     */
    private fun waitText(text: String, ms: Long = 10_000) = compose.waitUntil(ms) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun offerThenUpdate(canInstall: Boolean): Long {
        // Must be set before launch so the app sees the chosen install permission after the
        // download completes.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(canInstall)
        launch()
        waitText("Update available")
        compose.onNodeWithText("Update").performClick()
        waitText("Downloading update")
        // Read only after "Downloading update" appears, by which point the app has enqueued and
        // saved the id.
        return store.updateDownloadId
    }

    /** Marks download [id] as finished with [status] and sends the system's completion broadcast. */
    private fun finish(id: Long, status: Int) {
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status)
        ctx.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Runs the pending main-looper work so the app's completion receiver handles the broadcast
        // before the caller checks anything.
        ShadowLooper.idleMainLooper()
    }

    @Test fun offerShowsVersionAndLaterKeepsThatCodeDismissed() {
        val scenario = launch()
        waitText("Update available")
        compose.onNodeWithText("(v2.0)", substring = true).assertExists()
        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Update available").assertDoesNotExist()
        // "Later" records the offered code, 20, not the installed 19.
        assertEquals(20, store.updateDismissedCode)
        scenario.recreate()
        // A second update check shows the recreated activity has asked again and received code 20.
        compose.waitUntil(10_000) { checks >= 2 }
        // The dialog should not appear, so a timeout is the expected result; runCatching swallows
        // it and the next line makes the real assertion.
        runCatching { waitText("Update available", 2_000) }
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }

    @Test fun forcedUpdateHasNoLater() {
        force = true
        // Dismissing code 20 beforehand shows that force still brings the offer back.
        store.updateDismissedCode = 20
        launch()
        waitText("Update available")
        compose.onNodeWithText("Later").assertDoesNotExist()
    }

    @Test fun updateDownloadsToDownloadsThenStartsInstaller() {
        val id = offerThenUpdate(canInstall = true)
        assertEquals("2.0", store.updateDownloadVersion)
        assertEquals(20, store.updateDownloadCode)
        assertEquals("SOLVOLIX update v2.0", shadowOf(shadowOf(dm).getRequest(id)).title)
        // Hiding only removes the progress text; the download keeps running and finish still
        // triggers the installer.
        compose.onNodeWithText("Hide").performClick()
        compose.onNodeWithText("Downloading update").assertDoesNotExist()
        finish(id, DownloadManager.STATUS_SUCCESSFUL)
        val install = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over through a content URI, not a file path.
        assertEquals("content", install.data!!.scheme)
    }

    @Test fun installsNotAllowedOpensUnknownAppsSettings() {
        val id = offerThenUpdate(canInstall = false)
        finish(id, DownloadManager.STATUS_SUCCESSFUL)
        waitText("Allow installation")
        compose.onNodeWithText("Allow").performClick()
        val settings = shadowOf(ctx).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings screen is scoped to this app's package.
        assertEquals("package:com.solvolix.app", settings.dataString)
    }

    @Test fun failedDownloadShowsError() {
        val id = offerThenUpdate(canInstall = true)
        finish(id, DownloadManager.STATUS_FAILED)
        waitText("Download failed")
        // After a failure the stored id goes back to -1, which the app reads as no download.
        assertEquals(-1L, store.updateDownloadId)
    }

    @Test fun downloadRunningAtRestartIsPickedUp() {
        // Enqueued before launch so the activity has to discover the download from Store on
        // startup.
        val id = UpdateManager(ctx, store).enqueue(server.url("/app.apk").toString(), "2.0", 20, "en")
        shadowOf(shadowOf(dm).getRequest(id)).apply { setStatus(DownloadManager.STATUS_RUNNING); setTotalSize(200); setBytesSoFar(100) }
        launch()
        // 100 of 200 bytes gives the 50 % shown next to the version name.
        waitText("SOLVOLIX v2.0 — 50 %")
    }
}
