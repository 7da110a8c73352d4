/*
 * Checks that MainActivity, started through AppHarness, registers the AppShell and ProtectedText
 * plugins. An AppShell.ready call then answers ok, the android platform and the native-shell
 * setting. It also rearranges the view tree so the WebView sits inside a ReaderSurface, whose
 * parent host holds a NativeHomeView at index 0 and the surface at index 1.
 */
package org.evnevio.kavua

import android.view.ViewGroup
import org.evnevio.appshell.NativeHomeView
import org.evnevio.appshell.ReaderSurface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class MainActivityTest {
    @Test
    fun startsWithBothPluginsAndReadyInstallsTheNativeHome() {
        val app = AppHarness()
        assertNotNull(app.bridge.getPlugin("AppShell"))
        assertNotNull(app.bridge.getPlugin("ProtectedText"))

        // The call goes through the bridge, so the reply carries either data or an error; data!!
        // fails the test if ready rejected instead of resolving.
        val reply = app.call("AppShell", "ready")

        val data = reply.data!!
        assertTrue(data.getBoolean("ok"))
        assertEquals("android", data.getString("platform"))
        // The expected value comes from the kavua_native_shell integer resource, so this stays
        // correct whichever value the resource holds.
        assertEquals(app.activity.resources.getInteger(R.integer.kavua_native_shell), data.getInt("nativeShell"))
        val surface = app.bridge.webView.parent as ReaderSurface
        val host = surface.parent as ViewGroup
        // The view order is pinned: the native home comes first in the host and the reader surface
        // second.
        assertTrue(host.getChildAt(0) is NativeHomeView)
        assertSame(surface, host.getChildAt(1))
    }
}
