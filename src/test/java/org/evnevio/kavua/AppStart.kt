package org.evnevio.kavua

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ApiServerStandIn
import stubs.ShadowServiceWorkerController

/**
 * The README's start (not part of the test run): launches MainActivity under Robolectric as
 * Android does (its API base pointed at the stand-in server from stubs/), calls AppShell.ready
 * through the bridge as the web layer does, and saves the window as target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class], qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() = ApiServerStandIn("org.evnevio.kavua").use { server ->
        val app = AppHarness(server.base)
        val ready = app.call("AppShell", "ready")
        // Advances the harness by 500 ms so the work posted by ready runs before the window is
        // drawn.
        app.advance(500)
        val root = app.activity.window.decorView
        // The qualifiers give 411x891 dp at xxhdpi (3 px per dp), so the bitmap is about 1233 x
        // 2673 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // absoluteFile makes the printed path show where the file lands, relative to the working
        // directory.
        val file = File("target/start-screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // data is null when the call failed, so the error is printed instead.
        println("AppShell.ready answered ${ready.data ?: ready.error}")
        println("screenshot: $file")
    }
}
