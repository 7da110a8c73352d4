package org.evnevio.appshell

import android.content.Context
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class PreferencesJobTest {
    @Test
    fun setPreferencesRecoloursTheHomeCachesItAndIgnoresAnOlderRevision() {
        val shell = Shell()
        val light = shell.homeColor
        shell.call("setPreferences", JSObject().put("revision", 3).put("appearance", "dark").put("theme", "sky").put("textBrightness", 60))
        val sky = ShellAppearance.tokens(AppPreferences(appearance = "dark", theme = "sky", textBrightness = 60), false)
        assertEquals(sky.parch, shell.homeColor)
        assertEquals(ShellAppearance.tokens(AppPreferences(), false).parch, light)

        val cache = shell.app.activity.getSharedPreferences("appShell", Context.MODE_PRIVATE)
        assertEquals("dark", cache.getString("appearance", null))
        val reinstalled = ShellAppearance.cached(shell.app.activity)
        assertEquals(Triple("dark", "sky", 60), Triple(reinstalled.appearance, reinstalled.theme, reinstalled.textBrightness))

        shell.call("setPreferences", JSObject().put("revision", 2).put("appearance", "light").put("theme", "rose"))
        assertEquals(sky.parch, shell.homeColor)
        assertEquals("sky", ShellAppearance.cached(shell.app.activity).theme)
    }
}
