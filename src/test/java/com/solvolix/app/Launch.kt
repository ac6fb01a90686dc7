package com.solvolix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.Store
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start here, where Robolectric is its host (not a test: it asserts nothing and is left
 * out of the test run). Points the app at -Dserver (Store.server, as the sign-in screen's Server
 * dialog would), starts MainActivity, lets it settle and saves what it shows to
 * target/screens/start.png. Run: mvn -B test -Dtest=Launch -Dserver=http://127.0.0.1:8787
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @Test
    fun start() {
        System.getProperty("server")?.let { Store(ApplicationProvider.getApplicationContext()).server = it }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${out.absolutePath}")
    }
}
