/*
 * Wraps AppHarness with ProtectedText call helpers that stamp each request with a fixed session
 * and a compositionId, "c-1" by default. The expected order is reconcile with the wanted view ids,
 * then mount, prepare and the other pane calls. panes reads the pane views back from the host that
 * holds the WebView. install puts in a rambam version-1 package whose sections carry the runs and
 * text PanesTest looks for.
 */
package org.evnevio.protectedtext

import android.view.ViewGroup
import android.widget.TextView
import com.getcapacitor.JSObject
import org.evnevio.kavua.AppHarness
import org.json.JSONArray

/** Test helper: MainActivity with ProtectedText panes mounted through the bridge under one session. */
class PaneHarness(debuggable: Boolean = false) {
    /**
     * debuggable is passed to AppHarness; PanesTest uses it to switch debugLiveViews on.
     */
    val app = AppHarness(debuggable = debuggable)
    val session = "s-1700000000000-a"
    val fasts = "Mishneh Torah, Fasts"
    val sabbath = "Mishneh Torah, Sabbath 2:1"

    /**
     * data!! fails the test if the plugin rejected the call rather than resolving it.
     */
    fun call(method: String, data: JSObject) = app.call("ProtectedText", method, data).data!!

    /**
     * Extra pairs are put after session and compositionId, so a pair with either key would replace
     * it.
     */
    fun owned(vararg pairs: Pair<String, Any?>, session: String = this.session, composition: String = "c-1") =
        JSObject().put("session", session).put("compositionId", composition).apply { for ((k, v) in pairs) put(k, v) }

    /**
     * The given ids are sent as desiredViewIds, the set of panes this composition allows.
     */
    fun reconcile(vararg ids: String, composition: String = "c-1", session: String = this.session) =
        call("reconcilePanes", owned("desiredViewIds" to JSONArray(ids.toList()), session = session, composition = composition))

    fun frame(x: Int, y: Int, width: Int, height: Int) = JSObject().put("x", x).put("y", y).put("width", width).put("height", height)

    /**
     * Defaults to a 300 × 400 frame at the origin and the rambam-source chrome. "compositionId"
     * names the owner, while "composition" carries the layers.
     */
    fun mount(viewId: String, frame: JSObject = frame(0, 0, 300, 400), display: JSObject = JSObject().put("chrome", "rambam-source"),
              composition: String = "c-1", session: String = this.session) =
        call("mountPane", owned("viewId" to viewId, "frame" to frame, "display" to display, "composition" to layers,
            session = session, composition = composition))

    /**
     * Initialised with the instance, before any test can call mount, even though it is declared
     * after mount.
     */
    private val layers = JSObject().put("layers", JSONArray().put(JSObject().put("workId", "rambam").put("packageId", "rambam").put("role", "source")))

    /**
     * Sends the refs in order; prepareSections answers which of them are available and which are
     * missing.
     */
    fun prepare(viewId: String, vararg refs: String) = call("prepareSections", owned("viewId" to viewId, "refs" to JSONArray(refs.toList())))

    /** The panes in the view tree, in the order they were added. */
    val panes: List<ProtectedPaneView>
        get() = (app.bridge.webView.parent as ViewGroup).let { host -> (0 until host.childCount).map(host::getChildAt).filterIsInstance<ProtectedPaneView>() }

    /**
     * The pane's first child is expected to be the TextView that shows the text.
     */
    fun text(pane: ProtectedPaneView): TextView = pane.getChildAt(0) as TextView

    /** Installs the "rambam" package as activation leaves it, its key sealed to [point] (this device's by default). */
    fun install(key: ByteArray = Packages.key(), point: ByteArray? = null) = Packages.install(app.activity, "rambam", 1, key, point = point, entries = listOf(
        Packages.section("rambam", "$fasts 1:1", listOf("header" to "פתיחה"),
            listOf("lead-in" to "מצות עשה", "commentary" to " לזעוק", "footnote-marker" to "1", "footnote" to "הערה בגוף", "commentary" to " ולהריע")),
        Packages.section("rambam", "$fasts 1:2", listOf("commentary" to "דבר זה", "note" to "הערת שוליים")),
        Packages.anashSection("rambam", "$fasts 1:3", "<span class=\"header\">כותרת</span>שלום <b>עולם</b>"),
        Packages.section("rambam", sabbath, List(40) { "commentary" to "שבת שבתון " }),
        Packages.section("rambam", "$fasts 1:4", listOf("commentary" to "עַל־פְּנֵי הַמָּֽיִם׃")),
    ))
}
