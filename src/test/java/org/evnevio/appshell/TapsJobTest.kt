package org.evnevio.appshell

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class TapsJobTest {
    @Test
    fun homeTapsReachTheWebLayerAsEvents() {
        val shell = Shell()
        val app = shell.app
        shell.call("setHomeModel", shell.model("היום", true, null,
            shell.button("chumash", "חומש", 0), shell.button("rambam", "רמב״ם", 1, enabled = false)))
        val studies = app.listen("AppShell", "studySelected")
        val dates = app.listen("AppShell", "dateNavigationRequested")
        val config = app.listen("AppShell", "configRequested")
        val edit = app.listen("AppShell", "editRequested")

        shell.tiles[1].performClick()
        shell.tiles[0].performClick()
        app.advance(200)
        assertEquals(listOf("chumash"), app.replies(studies).map { it.data!!.getString("id") })

        shell.prev.performClick()
        shell.next.performClick()
        shell.date.performClick()
        assertEquals(listOf("prev", "next", "today"), app.replies(dates).map { it.data!!.getString("direction") })
        shell.settings.performClick()
        shell.edit.performClick()
        assertEquals(listOf(1, 1), listOf(config, edit).map { app.replies(it).size })
    }
}
