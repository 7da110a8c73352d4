/*
 * Robolectric tests with native graphics at xhdpi, where one web unit is two pixels. They cover
 * pane ownership by session and composition, how prepareSections renders chrome, roles and
 * footnotes, and a software device key still opening packages. They also cover a leaf pane keeping
 * its visible band while scrolled, footnote taps, error answers, measureSections, follow and the
 * debug census. Each test builds its own PaneHarness and, where text is needed, runs install,
 * reconcile, mount, prepare, then advances the clock so layout can happen.
 */
package org.evnevio.protectedtext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.SuperscriptSpan
import android.util.Base64
import android.view.MotionEvent
import android.view.ViewGroup
import com.getcapacitor.JSObject
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class], qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanesTest {
    /**
     * Reads a JSON array of strings into a list, keeping its order.
     */
    private fun list(a: JSONArray) = List(a.length()) { a.getString(it) }

    @Test
    fun panesAreOwnedBySessionAndCompositionAndReconciled() {
        val h = PaneHarness()
        // Before any reconcile, no view id is wanted, so mounting answers staleComposition.
        assertEquals("staleComposition", h.mount("a:source").getString("status"))
        assertEquals("ok", h.reconcile("a:source", "b:commentary").getString("status"))
        val frame = h.frame(10, 20, 150, 100).put("clipX", 10).put("clipY", 40).put("clipW", 150).put("clipH", 50)
        assertEquals("ok", h.mount("a:source", frame).getString("status"))
        val pane = h.panes.single()
        val lp = pane.layoutParams as ViewGroup.MarginLayoutParams
        // Frame (10, 20) of 150 × 100 at density 2 gives margins 20 and 40 and a size of 300 ×
        // 200.
        assertEquals(listOf(20, 40, 300, 200), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        // The clip is relative to the pane: top (40 − 20) × 2 = 40, bottom 40 + 50 × 2 = 140, full
        // width 300.
        assertEquals(Rect(0, 40, 300, 140), pane.visibleClip)

        // Refusals: an older session, another compositionId, and a view id that reconcile did not
        // list. None of them adds a pane.
        assertEquals("staleSession", h.mount("a:source", session = "s-1600000000000-z").getString("status"))
        assertEquals("staleComposition", h.mount("a:source", composition = "c-0").getString("status"))
        assertEquals("staleComposition", h.mount("z:source").getString("status"))
        assertEquals(listOf(pane), h.panes)

        h.mount("b:commentary")
        // Reconciling under c-2 with only a:source removes b:commentary and answers the surviving
        // ids as live.
        val reconciled = h.reconcile("a:source", composition = "c-2")
        assertEquals(listOf("a:source"), list(reconciled.getJSONArray("live")))
        assertEquals(1, h.panes.size)
        assertEquals("ok", h.call("unmountPane", h.owned("viewId" to "a:source")).getString("status"))
        assertTrue(h.panes.isEmpty())

        // After reconcile under c-2, mounts must carry c-2.
        h.mount("a:source", composition = "c-2")
        // unmountAllPanes refuses the older session token and keeps the pane, while the
        // s-1800000000000-b token is accepted and clears every pane.
        assertEquals("staleSession", h.call("unmountAllPanes", h.owned(session = "s-1600000000000-z")).getString("status"))
        assertEquals(1, h.panes.size)
        assertEquals("ok", h.call("unmountAllPanes", h.owned(session = "s-1800000000000-b")).getString("status"))
        assertTrue(h.panes.isEmpty())
    }

    @Test
    fun prepareSectionsDrawsChromeAndRolesAndReportsMissingRefs() {
        val h = PaneHarness()
        h.install()
        h.reconcile("a:source")
        h.mount("a:source")
        val eruvin = "Mishneh Torah, Eruvin 1:1"
        // Five refs, of which Eruvin is not in the package.
        val answer = h.prepare("a:source", "${h.fasts} 1:1", "${h.fasts} 1:2", "${h.fasts} 1:3", h.sabbath, eruvin)
        assertEquals("ok", answer.getString("status"))
        // Available refs keep the request order; missing ones are reported separately.
        assertEquals(listOf("${h.fasts} 1:1", "${h.fasts} 1:2", "${h.fasts} 1:3", h.sabbath), list(answer.getJSONArray("availableRefs")))
        assertEquals(listOf(eruvin), list(answer.getJSONArray("missingRefs")))

        val text = h.text(h.panes.single()).text as Spanned
        val shown = text.toString()
        // Chrome headings, verse labels, header and lead-in runs, and the anash HTML flattened to
        // plain text all appear.
        for (part in listOf("ספר הזמנים", "הלכות תעניות", "פרק א׳", "א׳.", "ג׳.", "הלכות שבת", "פרק ב׳", "פתיחה", "מצות עשה לזעוק", "כותרת", "שלום עולם")) {
            assertTrue(part, part in shown)
        }
        // This heading appears exactly once, although four sections are shown.
        assertEquals(1, shown.split("ספר הזמנים").size - 1)
        // Footnote and note runs stay hidden until they are expanded.
        assertFalse("הערה בגוף" in shown)
        assertFalse("הערת שוליים" in shown)
        // The header run starts a bold span.
        val boldStarts = text.getSpans(0, text.length, StyleSpan::class.java).filter { it.style == Typeface.BOLD }.map { text.getSpanStart(it) }
        assertTrue(shown.indexOf("פתיחה") in boldStarts)
        val marker = text.getSpans(0, text.length, SuperscriptSpan::class.java).map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
        // Two superscripts in text order: the footnote marker "1" and a "*".
        assertEquals(listOf("1", "*"), marker)

        // Without nikud, points and cantillation go; maqaf and sof pasuq stay.
        h.call("setDisplayOptions", h.owned("viewId" to "a:source", "display" to JSObject().put("nikud", "none")))
        h.prepare("a:source", "${h.fasts} 1:4")
        assertTrue("על־פני המים׃" in h.text(h.panes.single()).text.toString())
    }

    @Test
    fun aSoftwareDeviceKeyKeptFromAnOlderOsStillOpensItsPackages() {
        val h = PaneHarness()
        val context = h.app.activity
        // The device key as DeviceIdentity keeps it below API 31, before the OS upgrade.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // The public key as an uncompressed EC point, which the envelope is then wrapped to.
        val point = KeyEnvelope.uncompressedFrom(pair.public)
        // The private key is stored as PKCS#8 bytes, and its point is stored in Base64 beside it
        // under the .pub name, both in the protected.device store.
        Wrapping.put(context, "protected.device", "software-ec-pkcs8", pair.private.encoded)
        Wrapping.write(context, "protected.device") { it.putString("software-ec-pkcs8.pub", Base64.encodeToString(point, Base64.NO_WRAP)) }
        // The package key is sealed to that stored point, so prepare succeeds only if
        // DeviceIdentity opens it with the stored software key.
        h.install(point = point)
        h.reconcile("a:source")
        h.mount("a:source")
        assertEquals("ok", h.prepare("a:source", "${h.fasts} 1:2").getString("status"))
    }

    @Test
    fun aScrolledLeafPaneKeepsItsVisibleBandAndFootnoteTapsInPlace() {
        val h = PaneHarness()
        h.install()
        h.reconcile("a:source")
        // One visible band of 300 × 100 units inside a frame 120 units high, so 200 of the pane's
        // 240 pixel rows lie inside it.
        val band = JSONArray().put(JSObject().put("x", 0).put("y", 0).put("w", 300).put("h", 100))
        h.mount("a:source", h.frame(0, 0, 300, 120).put("clipW", 300).put("clipH", 120).put("visible", band), JSObject().put("chrome", "rambam-source").put("leaf", true))
        h.prepare("a:source", h.sabbath, "${h.fasts} 1:1")
        // Lets the text lay out before follow asks for a position within it.
        h.app.advance(200)
        h.call("follow", h.owned("viewId" to "a:source", "ref" to "${h.fasts} 1:1", "progress" to 0.0))
        h.app.advance(600)
        val pane = h.panes.single()
        pane.computeScroll()
        // The 40-run Sabbath section comes first, so following 1:1 scrolls the pane by at least
        // 200 pixels.
        assertTrue(pane.scrollY >= 200)

        // Drawn as a display list records it: the canvas shifted by the pane's own scroll.
        val bitmap = Bitmap.createBitmap(pane.width, pane.height, Bitmap.Config.ARGB_8888)
        pane.draw(Canvas(bitmap).apply { translate(0f, -pane.scrollY.toFloat()) })
        // Counts the non-transparent pixels in the given rows.
        fun drawn(rows: IntRange) = rows.sumOf { y -> (0 until pane.width).count { x -> Color.alpha(bitmap.getPixel(x, y)) > 0 } }
        // Content is drawn inside the band's 200 rows, and nothing is drawn below it, even though
        // the pane is scrolled.
        assertTrue(drawn(0 until 200) > 0)
        assertEquals(0, drawn(200 until pane.height))

        val view = h.text(pane)
        val text = view.text as Spanned
        val marker = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        val layout = view.layout
        // The tap point is the middle of the marker span. Layout coordinates are moved into pane
        // coordinates by adding the padding and subtracting the pane's scroll.
        val line = layout.getLineForOffset(text.getSpanStart(marker))
        val x = (layout.getPrimaryHorizontal(text.getSpanStart(marker)) + layout.getPrimaryHorizontal(text.getSpanEnd(marker))) / 2 + view.totalPaddingLeft
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.totalPaddingTop - pane.scrollY
        val now = SystemClock.uptimeMillis()
        pane.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        pane.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The tap reaches the marker despite the scroll and expands the footnote text in place.
        assertTrue("הערה בגוף" in view.text.toString())
    }

    @Test
    fun tappingAFootnoteMarkerExpandsItAndTappingAgainOrOutsideCollapsesIt() {
        val h = PaneHarness()
        h.install()
        h.reconcile("a:source")
        h.mount("a:source")
        h.prepare("a:source", "${h.fasts} 1:1")
        h.app.advance(100)
        val view = h.text(h.panes.single())
        // Looked up on each use, because the text changes with every expand and collapse.
        fun marker() = (view.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }

        // Clicking the marker opens the footnote, and clicking it again closes it.
        marker().onClick(view)
        assertTrue("הערה בגוף" in view.text.toString())
        marker().onClick(view)
        assertFalse("הערה בגוף" in view.text.toString())

        marker().onClick(view)
        h.app.advance(100)
        val now = SystemClock.uptimeMillis()
        // A tap at (5, 5), away from the marker, also collapses an open footnote.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertFalse("הערה בגוף" in view.text.toString())
    }

    @Test
    fun prepareSectionsRefusesWithoutPackageOrPaneAndReportsABadKey() {
        val h = PaneHarness()
        h.reconcile("a:source")
        h.mount("a:source")
        // Before install, the mounted pane answers needsActivation.
        assertEquals("needsActivation", h.prepare("a:source", "${h.fasts} 1:1").getString("status"))
        h.install()
        // After install, a view id that was never mounted answers unknownPane.
        assertEquals("unknownPane", h.prepare("b:source", "${h.fasts} 1:1").getString("status"))

        // A chapter ref is reported as one available ref but shows all its verses: 1:1, 1:2 and
        // 1:3.
        val chapter = h.prepare("a:source", "${h.fasts} 1")
        assertEquals(listOf("${h.fasts} 1"), list(chapter.getJSONArray("availableRefs")))
        assertTrue(listOf("פתיחה", "דבר זה", "שלום עולם").all { it in h.text(h.panes.single()).text.toString() })

        val errors = h.app.listen("ProtectedText", "protectedError")
        // Replacing the key makes the package unreadable. prepare answers packageCorrupt and also
        // emits it as a protectedError event.
        ContentKeys.store(h.app.activity, Packages.key(), "rambam", 1)
        assertEquals("packageCorrupt", h.prepare("a:source", "${h.fasts} 1:1").getString("status"))
        assertEquals("packageCorrupt", h.app.await(errors).data!!.getString("code"))
    }

    @Test
    fun measureSectionsAnswersHeightsInRequestOrder() {
        val h = PaneHarness()
        h.install()
        h.reconcile("a:source")
        h.mount("a:source")
        // These payloads carry no session or compositionId, and the call is still answered.
        fun measure(vararg pairs: Pair<String, Any?>) = h.call("measureSections", JSObject().apply { for ((k, v) in pairs) put(k, v) })
        val refs = JSONArray(listOf(h.sabbath, "Mishneh Torah, Eruvin 1:1", "${h.fasts} 1:2"))
        val heights = measure("viewId" to "a:source", "refs" to refs, "width" to 300)
        assertEquals("ok", heights.getString("status"))
        val values = heights.getJSONArray("heights").let { a -> List(a.length()) { a.getInt(it) } }
        // A missing ref keeps its slot with height 0, so the heights line up with the request.
        assertEquals(0, values[1])
        // The 40-run Sabbath section is taller than 1:2.
        assertTrue(values[0] > values[2] && values[2] > 0)

        // When every ref is missing, the status is packageMissing instead of a list of zero
        // heights.
        assertEquals("packageMissing", measure("viewId" to "a:source", "refs" to JSONArray(listOf("Mishneh Torah, Eruvin 1:1")), "width" to 300).getString("status"))
        // Without a width, the answer is error.
        assertEquals("error", measure("viewId" to "a:source", "refs" to refs).getString("status"))
        assertEquals("unknownPane", measure("viewId" to "b:source", "refs" to refs, "width" to 300).getString("status"))
    }

    @Test
    fun followScrollsToALaidOutRef() {
        val h = PaneHarness()
        h.install()
        h.reconcile("a:source")
        h.mount("a:source", h.frame(0, 0, 300, 120))
        h.prepare("a:source", "${h.fasts} 1:1", "${h.fasts} 1:2", "${h.fasts} 1:3", h.sabbath)
        h.app.advance(200)
        // Sabbath is the last prepared ref, so following it needs a scroll greater than zero.
        assertEquals("ok", h.call("follow", h.owned("viewId" to "a:source", "ref" to h.sabbath, "progress" to 0.0)).getString("status"))
        h.app.advance(600)
        h.panes.single().computeScroll() // the frame a display would draw once the smooth scroll is due
        assertTrue(h.panes.single().scrollY > 0)
        // Following a ref the package lacks answers packageMissing.
        assertEquals("packageMissing", h.call("follow", h.owned("viewId" to "a:source", "ref" to "Mishneh Torah, Eruvin 1:1")).getString("status"))
    }

    @Test
    fun debugLiveViewsIsACensusInDebugBuildsOnly() {
        // A non-debuggable harness answers an object with no keys.
        assertEquals(0, PaneHarness().call("debugLiveViews", JSObject()).length())
        val h = PaneHarness(debuggable = true)
        h.reconcile("a:source")
        h.mount("a:source")
        val census = h.call("debugLiveViews", JSObject())
        // In a debug build, the census reports the live count, the ids, the protected pane count
        // and the current session.
        assertEquals(1, census.getInt("totalLive"))
        assertEquals(listOf("a:source"), list(census.getJSONArray("ids")))
        assertEquals(1, census.getInt("protectedPaneCount"))
        assertEquals(h.session, census.getString("session"))
    }
}
