package org.evnevio.appshell

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class HomeModelJobTest {
    @Test
    fun setHomeModelShowsTheDateAndTheSortedTilesWithTheRecentOneLeading() {
        val shell = Shell()
        val answer = shell.call("setHomeModel", shell.model("י״ב כסלו", false, "tanya",
            shell.button("rambam", "רמב״ם", 2, "הלכות תעניות", enabled = false),
            shell.button("chumash", "חומש", 0, "פרשת וישב"),
            shell.button(null, "ללא מזהה", 1),
            shell.button("tanya", "תניא", 1).put("accessibilityLabel", JSONObject.NULL),
        ))
        assertEquals("ok", answer.data!!.getString("status"))
        assertEquals("י״ב כסלו", shell.date.text.toString())
        assertEquals(0.55f, shell.date.alpha)

        val tiles = shell.tiles
        assertEquals(listOf("חומש", "תניא", "רמב״ם"), tiles.map(shell::title))
        assertEquals(listOf("פרשת וישב", null, "הלכות תעניות"), tiles.map(shell::subtitle))
        assertTrue(tiles[0].isClickable)
        assertFalse(tiles[2].isClickable)
        assertEquals(0.42f, tiles[2].alpha, 0.001f)
        assertEquals("תניא", tiles[1].contentDescription)

        // While the reader is up the tiles wait, stepped by distance from the leader ("tanya").
        shell.call("showReader", com.getcapacitor.JSObject().put("studyId", "tanya"))
        shell.app.advance(400)
        val density = shell.app.activity.resources.displayMetrics.density
        assertEquals(listOf(3.5f, 1.5f, 3.5f), shell.tiles.map { it.translationY / density })
        assertNull(shell.subtitle(tiles[1]))
    }
}
