package org.evnevio.appshell

import android.view.View
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class NavigationJobTest {
    @Test
    fun readerEditorAndConfigOverlaySlideParkAndOwnBack() {
        val shell = Shell()
        val s = shell.surface
        val width = (s.parent as View).width.toFloat()
        val webBackground = { shadowOf(shell.app.bridge.webView).backgroundColor }
        assertEquals(View.INVISIBLE, s.visibility)
        assertEquals(width, s.translationX)
        assertFalse(shell.backOwned)

        shell.call("showReader", JSObject().put("studyId", "tanya"))
        shell.app.advance(400)
        assertEquals(View.VISIBLE, s.visibility)
        assertEquals(0f, s.translationX)
        assertTrue(shell.backOwned)

        shell.call("showHome")
        shell.app.advance(400)
        assertEquals(View.INVISIBLE, s.visibility)
        assertEquals(width, s.translationX)
        assertFalse(shell.backOwned)

        shell.call("showEditor")
        assertEquals(View.VISIBLE, s.visibility)
        assertEquals(0f, s.translationX)
        assertTrue(shell.backOwned)
        shell.call("hideEditor")
        assertEquals(View.INVISIBLE, s.visibility)
        assertFalse(shell.backOwned)

        shell.call("showConfigOverlay")
        assertEquals(View.VISIBLE, s.visibility)
        assertSame(s, (s.parent as android.view.ViewGroup).let { it.getChildAt(it.childCount - 1) })
        assertEquals(0, webBackground())
        assertTrue(shell.backOwned)
        shell.call("hideConfigOverlay")
        assertEquals(ShellAppearance.tokens(AppPreferences(), false).parch, webBackground())
        assertEquals(View.INVISIBLE, s.visibility)
        assertFalse(shell.backOwned)

        // Editor -> home, decided by the web layer, leaves back to the system again.
        shell.call("showEditor")
        shell.call("showHome")
        shell.app.advance(400)
        assertEquals(View.INVISIBLE, s.visibility)
        assertFalse(shell.backOwned)
    }
}
