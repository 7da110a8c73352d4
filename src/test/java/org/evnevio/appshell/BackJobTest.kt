package org.evnevio.appshell

import android.view.View
import androidx.activity.BackEventCompat
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class BackJobTest {
    @Test
    fun backReturnsFromTheReaderAsksTheEditorAndOverlayAndIsLeftToTheSystemOnHome() {
        val shell = Shell()
        val app = shell.app
        val returned = app.listen("AppShell", "shellReturnedHome")
        val editorBack = app.listen("AppShell", "editorBackRequested")
        val configClose = app.listen("AppShell", "configCloseRequested")
        val back = app.activity.onBackPressedDispatcher
        val width = (shell.surface.parent as View).width.toFloat()

        shell.call("showReader", JSObject().put("studyId", "tanya"))
        app.advance(400)
        back.dispatchOnBackStarted(BackEventCompat(0f, 0f, 0f, BackEventCompat.EDGE_LEFT))
        back.dispatchOnBackProgressed(BackEventCompat(40f, 0f, 0.25f, BackEventCompat.EDGE_LEFT))
        assertEquals(width * 0.25f, shell.surface.translationX)
        back.dispatchOnBackCancelled()
        app.advance(300)
        assertEquals(0f, shell.surface.translationX)

        back.onBackPressed()
        app.advance(400)
        assertEquals(1, app.replies(returned).size)
        assertEquals(View.INVISIBLE, shell.surface.visibility)

        // A reader shown while the slide home still runs stays on screen, and no return is reported.
        shell.call("showReader", JSObject().put("studyId", "tanya"))
        app.advance(400)
        back.onBackPressed()
        shell.call("showReader", JSObject().put("studyId", "tanya"))
        app.advance(400)
        assertEquals(View.VISIBLE, shell.surface.visibility)
        assertEquals(0f, shell.surface.translationX)
        assertEquals(1, app.replies(returned).size)
        shell.call("showHome")
        app.advance(400)

        shell.call("showEditor")
        back.onBackPressed()
        app.await(editorBack)
        shell.call("hideEditor")
        shell.call("showConfigOverlay")
        back.onBackPressed()
        app.await(configClose)
        shell.call("hideConfigOverlay")

        assertFalse(back.hasEnabledCallbacks())
        assertEquals(listOf(1, 1, 1), listOf(returned, editorBack, configClose).map { app.replies(it).size })
    }
}
