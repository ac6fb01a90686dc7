/*
 * Has a ChatViewModel fetch pending PC permissions from a MockWebServer that returns a single
 * request, then inspects the shadow NotificationManager. The notification permission is granted or
 * denied before the ViewModel is built. arrive idles the main looper until the ViewModel's state
 * holds the permission, so the checks on the shade run only after the ViewModel has handled it.
 */
package com.solvolix.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Store
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A PC permission that arrives while the app runs, seen from the phone's notification shade. */
@RunWith(RobolectricTestRunner::class)
class PermissionNotificationTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(ctx)
    private val server = MockWebServer()
    /**
     * The shadow is taken once and read after the permission has arrived.
     */
    private val shade = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Matches the full path including any query, so a request with a query string gets a
            // 404.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/app/device/permissions/mine" -> MockResponse().setBody(
                    """{"permissions":[{"id":7,"device_name":"Ann-PC","request":{"tool":"shell","command":"ls"}}]}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        store.server = server.url("/").toString()
        store.token = "t1"
    }

    @After fun tearDown() = server.shutdown()

    /** Runs the main looper until the permission has reached the ViewModel's state. */
    private fun arrive(vm: ChatViewModel) {
        // The result is delivered through the main looper, which the loop below idles.
        vm.fetchPermissionsNow()
        // A 5-second wall-clock deadline; the assertion after the loop reports a miss.
        val end = System.currentTimeMillis() + 5_000
        while (vm.s.value.pendingPermission == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
        assertEquals(7, vm.s.value.pendingPermission?.id)
    }

    @Test fun permissionPostsNotificationThatOpensTheApp() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        arrive(ChatViewModel(store, ctx))
        val n = shade.allNotifications.single()
        // The text is the device name, a colon, then the tool and the command joined by " · ".
        assertEquals("Ann-PC : shell · ls", n.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
    }

    @Test fun withoutNotificationPermissionOnlyTheInAppPromptShows() {
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        arrive(ChatViewModel(store, ctx))
        // The state still receives the permission, because arrive asserts it, yet the shade stays
        // empty.
        assertTrue(shade.allNotifications.isEmpty())
    }
}
