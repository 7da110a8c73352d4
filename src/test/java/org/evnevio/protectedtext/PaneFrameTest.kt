/*
 * A single test drives one mounted pane through setDisplayOptions, updateFrame with a clip,
 * updateFrame in content space followed by setContentScroll, setOccluded, and finally
 * stale-session refusals. The xhdpi qualifier gives a density of 2, so the frame values sent, in
 * web units, come out doubled as pane pixels. Each step reads its result back from the pane's
 * layout params, visibleClip, options or visibility.
 */
package org.evnevio.protectedtext

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowServiceWorkerController

/** Frames need the pane host that AppShell installs (a ReaderSurface), so this runs in a fresh JVM of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class], qualifiers = "xhdpi")
class PaneFrameTest {
    @Test
    fun displayFrameScrollAndOcclusionApplyToMountedPanes() {
        val h = PaneHarness()
        h.reconcile("a:source")
        // The mount sets fontFamily; the later setDisplayOptions call sends only fontSize.
        h.mount("a:source", display = JSObject().put("fontFamily", "rashi"))
        val pane = h.panes.single()
        // setDisplayOptions merges options: fontSize becomes 24 and the mounted fontFamily stays
        // rashi.
        assertEquals("ok", h.call("setDisplayOptions", h.owned("viewId" to "a:source", "display" to JSObject().put("fontSize", 24))).getString("status"))
        assertEquals(24f, pane.options.fontSize)
        assertEquals("rashi", pane.options.fontFamily)

        // Frame (5, 30) of 100 × 50 with a clip starting at y 40 and 25 high.
        val clipped = h.frame(5, 30, 100, 50).put("clipX", 5).put("clipY", 40).put("clipW", 100).put("clipH", 25)
        assertEquals("ok", h.call("updateFrame", h.owned("viewId" to "a:source", "frame" to clipped)).getString("status"))
        // At density 2: x 5 → 10, y 30 → 60, 100 → 200, 50 → 100.
        assertEquals(listOf(10, 60, 200, 100), (pane.layoutParams as FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.topMargin, it.width, it.height) })
        // The clip is relative to the pane: the top is (40 − 30) × 2 = 20, the bottom is 20 + 25 ×
        // 2 = 70, and the width is 100 × 2 = 200.
        assertEquals(Rect(0, 20, 200, 70), pane.visibleClip)

        // space "content" marks y as a content coordinate, which later follows the scroll roots
        // sent by setContentScroll.
        val frame = h.frame(5, 1200, 100, 50).put("space", "content")
        h.call("updateFrame", h.owned("viewId" to "a:source", "frame" to frame))
        val roots = JSObject().put("frameWrap", JSObject().put("scrollY", 900).put("originY", 64))
        assertEquals("ok", h.call("setContentScroll", h.owned("roots" to roots)).getString("status"))
        // The content y minus scrollY plus the root's originY, doubled: (1200 − 900 + 64) × 2 =
        // 728.
        assertEquals((1200 - 900 + 64) * 2, (pane.layoutParams as FrameLayout.LayoutParams).topMargin)

        // Occlusion hides the pane with INVISIBLE, so it keeps its layout, and clearing it shows
        // the pane again.
        h.call("setOccluded", h.owned("occluded" to true))
        assertEquals(View.INVISIBLE, pane.visibility)
        h.call("setOccluded", h.owned("occluded" to false))
        assertEquals(View.VISIBLE, pane.visibility)

        // An older session token; every listed method must answer staleSession, and the method
        // name is the assertion message.
        val stale = "s-1600000000000-z"
        for (method in listOf("setDisplayOptions", "updateFrame", "setContentScroll", "setOccluders", "setOccluded")) {
            assertEquals(method, "staleSession", h.call(method, h.owned("viewId" to "a:source", "frame" to frame, session = stale)).getString("status"))
        }
    }
}
