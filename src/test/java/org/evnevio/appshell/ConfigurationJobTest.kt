package org.evnevio.appshell

import android.content.res.Configuration
import android.view.ViewGroup
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class ConfigurationJobTest {
    @Test
    fun aNightModeChangeRethemesAHomeThatFollowsTheSystem() {
        val shell = Shell()
        val system = AppPreferences(revision = 1, appearance = "system")
        shell.call("setPreferences", system.toJSObject())
        assertEquals(ShellAppearance.tokens(system, false).parch, shell.homeColor)

        val night = Configuration(shell.app.activity.resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        shell.app.controller.configurationChange(night)
        shell.app.idleUntil { shell.homeColor == ShellAppearance.tokens(system, true).parch }
        assertEquals(ShellAppearance.tokens(system, true).parch, shell.homeColor)
    }

    @Test
    fun aRecreatedActivityGetsItsOwnSurfaceHomeAndBack() {
        val shell = Shell()
        shell.call("showReader", JSObject().put("studyId", "tanya"))
        shell.app.advance(400)
        shell.app.controller.recreate()
        shell.app.idleUntil { true }
        val activity = shell.app.controller.get()
        val surface = activity.bridge.webView.parent as ReaderSurface
        assertTrue((surface.parent as ViewGroup).getChildAt(0) is NativeHomeView)
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }
}
