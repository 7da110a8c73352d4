package org.evnevio.protectedtext

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProtectedWebViewTest {
    private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    private val created = mutableListOf<ProtectedWebView>()

    private fun view() = ProtectedWebView(activity, DisplayOptions(fontFamily = "rashi")).also { created += it }

    @After
    fun destroy() = created.forEach { it.destroy() }

    /**
     * Two ref and Section pairs: the first has one paragraph whose second run holds <, >, & and
     * quotes that must come out escaped, the second has no blocks but an anashText with an <i>
     * tag.
     */
    private val sections = listOf(
        "Mishneh Torah, Fasts 1:1" to Section(1, "Mishneh Torah, Fasts 1:1", listOf(
            Block("paragraph", listOf(Run("lead-in", "מצות עשה"), Run("commentary", " <b>&\"זעקה\""))))),
        "Mishneh Torah, Fasts 1:2" to Section(1, "Mishneh Torah, Fasts 1:2", emptyList(), anashText = "<i>דבר</i>"),
    )

    private fun request(path: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("ptasset://local/$path")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun theViewServesItsPageAndSendsNothingBeforeReadyAndDestroyUnregistersIt() {
        val view = view()
        val web = view.getChildAt(0) as WebView
        assertEquals("ptasset://local/protected-reader.html", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // The interceptor is called directly, as the WebView would for this URL; a null answer
        // would fail here through the !! operator.
        val page = client.shouldInterceptRequest(web, request("protected-reader.html"))!!
        assertEquals("text/html", page.mimeType)
        assertTrue("window.__ptReceive" in page.data.bufferedReader().readText())
        // Not every path under the origin is served: the config file answers 403, while a font
        // under fonts/ is served as font/ttf.
        assertEquals(403, client.shouldInterceptRequest(web, request("capacitor.config.json"))!!.statusCode)
        assertEquals("font/ttf", client.shouldInterceptRequest(web, request("fonts/PFTRashi.ttf"))!!.mimeType)

        view.apply(DisplayOptions(fontSize = 22f))
        view.presentSections(sections)
        view.follow("Mishneh Torah, Fasts 1:2", 0.5)
        // Runs the main looper's pending tasks so anything that apply, presentSections or follow
        // posted has run before the check.
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(web).lastEvaluatedJavascript)

        assertTrue(MessageBroker.isLiveInstance(view.instanceId))
        view.destroy()
        assertFalse(MessageBroker.isLiveInstance(view.instanceId))
        // With this test's only view destroyed, a report given no panes finds nothing live.
        assertEquals(0, ProtectedViewLifecycle.report(emptyMap(), null, null).totalLive)
    }

    @Test
    fun contentPayloadCarriesEachRefsEscapedHtmlUnderTheSetContentKeys() {
        val payload = ProtectedHtml.contentPayload(sections, DisplayOptions())
        // Exactly these four top-level keys, with no extras.
        assertEquals(setOf("pane", "segments", "refs", "availableRefs"), payload.keys().asSequence().toSet())
        val first = payload.getJSONArray("segments").getJSONObject(0)
        assertEquals("Mishneh Torah, Fasts 1:1", first.getString("ref"))
        // Each run becomes a span with its kind as the class, and <, >, & and " in its text become
        // entities while Hebrew passes unchanged.
        assertEquals("<p><span class=\"lead-in\">מצות עשה</span><span class=\"commentary\"> &lt;b&gt;&amp;&quot;זעקה&quot;</span></p>",
            first.getString("html"))
        // The block-less section's anashText is rendered as an italic span, so its <i> tag does
        // not pass through as raw HTML.
        assertEquals("<p><span class=\"italic\">דבר</span></p>", payload.getJSONArray("segments").getJSONObject(1).getString("html"))
        assertEquals(2, payload.getJSONArray("refs").length())
    }

    @Test
    fun lifecycleReportCountsViewsByRoleAndFindsOrphans() {
        val container = ProtectedOverlayContainer(activity)
        // Only source is given to report in the map; commentary sits in the container without a
        // map entry and is the one reported as orphaned.
        val source = view().apply { attach("a:source", "rambam") }
        val commentary = view().apply { attach("b", "rambam-commentary") }
        container.addView(source)
        container.addView(commentary)
        // With commentary marked occluded, the report below counts 2 attached views but only 1
        // active.
        commentary.noteOccluded(true)

        val report = ProtectedViewLifecycle.report(mapOf("a:source" to source), null, container)
        assertEquals(listOf(2, 2, 1), listOf(report.totalLive, report.attached, report.active))
        assertEquals(listOf(source.instanceId), report.sourceIds)
        assertEquals(listOf(commentary.instanceId), report.commentaryIds)
        // One overlay container, one pane known through the map, and two panes found in the view
        // hierarchy under the container.
        assertEquals(listOf(1, 1, 2), listOf(report.overlayContainerCount, report.managerPaneCount, report.hierarchyPaneCount))
        assertEquals(listOf(commentary.instanceId), report.orphanedIds)

        // Once destroyed, the commentary view leaves both the live count and the hierarchy count,
        // so no orphan remains.
        commentary.destroy()
        val after = ProtectedViewLifecycle.report(mapOf("a:source" to source), null, container)
        assertEquals(listOf(1, 1), listOf(after.totalLive, after.hierarchyPaneCount))
        assertTrue(after.orphanedIds.isEmpty())
    }
}
