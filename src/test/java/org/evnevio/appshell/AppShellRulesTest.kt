package org.evnevio.appshell

import android.graphics.Color
import com.getcapacitor.JSObject
import org.evnevio.kavua.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class AppShellRulesTest {
    @Test
    fun debugCommitBackIsRejected() {
        val reply = AppHarness().call("AppShell", "debugCommitBack")
        assertNull(reply.data)
        assertEquals("debugCommitBack is DEBUG-only", reply.error)
    }

    @Test
    fun homeModelSkipsIncompleteButtonsSortsByOrderAndFallsBackToTheFirstLeader() {
        val model = HomeModel.from(JSObject("""{"dateTitle":"t","selectedDate":"2026-12-12","isToday":false,
            "mostRecentlyUsedStudyId":"null","buttons":[{"id":"b","title":"B","order":5,"subtitle":"null"},
            {"id":"","title":"X"},{"id":"y"},{"id":"a","title":"A","subtitle":"s","enabled":false}]}"""))
        assertEquals(listOf("a", "b"), model.buttons.map { it.id })
        assertEquals(listOf("s", null), model.buttons.map { it.subtitle })
        assertFalse(model.buttons[0].enabled)
        assertNull(model.mostRecentlyUsedStudyId)
        assertEquals(0, model.leaderIndex)
        assertEquals(1, model.copy(mostRecentlyUsedStudyId = "b").leaderIndex)
        assertEquals("A, s", model.buttons[0].voiceLabel)
        assertSame(HomeModel.EMPTY, HomeModel.from(null))
    }

    @Test
    fun preferencesFallBackAndClampAndRoundTrip() {
        val prefs = AppPreferences.from(JSObject("""{"revision":4,"appearance":"sepia","theme":"sky","textBrightness":150}"""))
        assertEquals(Triple("light", "sky", 100), Triple(prefs.appearance, prefs.theme, prefs.textBrightness))
        assertEquals(10, AppPreferences.from(JSObject().put("textBrightness", 0).put("theme", "neon")).textBrightness)
        assertEquals("parchment", AppPreferences.from(JSObject().put("theme", "neon")).theme)
        assertEquals(prefs, AppPreferences.from(prefs.toJSObject()))
        assertSame(AppPreferences.EMPTY, AppPreferences.from(null))
    }

    @Test
    fun choreographyStaggersRowsByDistanceAndSettlesToIdentity() {
        assertEquals(0.5f, HomeChoreography.itemProgress(0.225f, 0), 0.0001f)
        assertEquals(0f, HomeChoreography.itemProgress(0.24f, 3), 0.0001f)
        assertEquals(1f, HomeChoreography.itemProgress(1f, 7), 0.0001f)
        assertEquals(HomeChoreography.Transform(10f, 0.985f, 0.92f), HomeChoreography.waiting(6))
        assertEquals(HomeChoreography.Transform(5.5f, 1f - 0.0075f, 0.96f), HomeChoreography.waiting(2))
        assertEquals(HomeChoreography.waiting(2), HomeChoreography.apply(0f, 2))
        assertEquals(HomeChoreography.Transform.IDENTITY, HomeChoreography.apply(1f, 2))
        assertEquals(2, HomeChoreography.distance(1, 3))
    }

    @Test
    fun appearanceTokensFollowThemeDarknessAndBrightness() {
        val parchment = ShellAppearance.tokens(AppPreferences(), systemDark = true)
        assertEquals(Color.rgb(0xf4, 0xec, 0xdc), parchment.parch)
        val system = AppPreferences(appearance = "system", theme = "sky", textBrightness = 50)
        assertEquals(Color.rgb(0x0d, 0x19, 0x22), ShellAppearance.tokens(system, systemDark = true).parch)
        assertEquals(Color.rgb(141, 162, 177), ShellAppearance.tokens(system, systemDark = true).ink)
        assertEquals(Color.rgb(0x16, 0x30, 0x3f), ShellAppearance.tokens(system, systemDark = false).ink)
        assertEquals(Color.rgb(0x1a, 0x16, 0x11), ShellAppearance.tokens(AppPreferences(appearance = "dark", theme = "neon"), false).parch)
        assertEquals(ShellAppearance.inkForBrightness("parchment", 10), ShellAppearance.inkForBrightness("neon", 0))
    }

    @Test
    fun backIsOwnedByTheShellOffHomeOrUnderTheConfigOverlay() {
        assertFalse(ShellBackOwnership.shouldHandle(ShellPresented.HOME, false))
        assertTrue(ShellBackOwnership.shouldHandle(ShellPresented.HOME, true))
        assertTrue(ShellBackOwnership.shouldHandle(ShellPresented.READER, false))
        assertTrue(ShellBackOwnership.shouldHandle(ShellPresented.EDITOR, false))
    }
}
