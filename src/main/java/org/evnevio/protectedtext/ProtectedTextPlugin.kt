/*
 * Exposes the native side of a Capacitor plugin that the web page calls for sign-in, package
 * activation, v2 package download, and native panes that render protected text over the WebView.
 * Anything that touches views runs through activity.runOnUiThread. Slow work runs on one
 * single-thread worker, so those jobs run one at a time in the order they were queued: finishing
 * the auth callback, activating, acquiring, and loading or measuring sections. Pane state lives in
 * maps keyed by viewId, plus the shared scrollRoots, and only dropPane and clearAllPanes remove it
 * wholesale. Calls that change panes first check the caller's session, and mostly its
 * compositionId, with PaneOwnership; any rejection string becomes the call's status and nothing is
 * changed.
 */
package org.evnevio.protectedtext

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * The Android side of the ProtectedText Capacitor plugin.
 */
@CapacitorPlugin(name = "ProtectedText")
class ProtectedTextPlugin : Plugin() {

    /**
     * The getter is re-evaluated on each read, but the lazy helpers below read it only once. In a
     * debug build, a non-empty SHIURIM_DEV_API_BASE from the env or the dev file wins. An empty
     * value written in the dev file is dropped by takeIf, so the config value or its default is
     * used instead.
     */
    private val baseUrl: String
        get() = if (debuggable()) {
            // Debug builds may override the API base through devEnv().
            devEnv()["SHIURIM_DEV_API_BASE"]?.takeIf { it.isNotEmpty() } ?: config.getString("apiBase", "https://api.reader-app.example")
        } else {
            // Release builds never look at dev overrides; only the config value or its default
            // counts.
            config.getString("apiBase", "https://api.reader-app.example")
        }

    /**
     * Compared against the scheme of each incoming intent URI in handleOnNewIntent, and also
     * handed to NativeAuth.
     */
    private val callbackScheme: String
        get() = config.getString("callbackScheme", "org.example.reader")

    /**
     * Created on first use, which fixes baseUrl and callbackScheme for the rest of the plugin's
     * life. Even authState triggers the creation, and later changes to the dev env or config do
     * not reach this instance.
     */
    private val auth: NativeAuth by lazy { NativeAuth(context, baseUrl, callbackScheme) }
    /**
     * Used only inside the worker job in activate.
     */
    private val activation: Activation by lazy { Activation(context, baseUrl) }
    /**
     * Used only inside the worker job in ensureV2Package.
     */
    private val v2Acquire: V2Acquire by lazy { V2Acquire(context, baseUrl) }

    /**
     * At most one pane per viewId. mountPane clears and detaches any previous pane under the same
     * id before storing the new one.
     */
    private val panes = Collections.synchronizedMap(mutableMapOf<String, ProtectedPaneView>())
    /**
     * Work ids from the composition layers, in layer order; layers whose workId is empty are left
     * out.
     */
    private val paneWorks = Collections.synchronizedMap(mutableMapOf<String, List<String>>())
    /**
     * Only the first non-empty packageId of a pane's layers is kept. There is no entry at all when
     * no layer names a package.
     */
    private val panePackages = Collections.synchronizedMap(mutableMapOf<String, String>())
    // The three maps above change on the UI thread and are also read by the plugin thread and the
    // worker (measureSections, prepareSections), hence synchronized.
    private var signInCall: PluginCall? = null
    /**
     * A single thread, so auth, activation, acquisition and section jobs never overlap. Shut down
     * in handleOnDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Holds the current session and compositionId. Every pane-changing call asks it whether to
     * proceed.
     */
    private val ownership = PaneOwnership()

    /**
     * Capacitor calls this when it loads the plugin. The dev token is stored here so that auth and
     * section calls made later already find it.
     */
    override fun load() {
        // Seed the stored token from the dev env before any probe runs.
        applyDevTokenFromEnv()
        // Debug builds: flag the page so the web side knows it runs in debug.
        if (debuggable()) {
            // evaluateJavascript must be called on the UI thread.
            activity.runOnUiThread {
                // Safe-call on bridge and webView, so nothing happens if either is not yet
                // available. The null callback discards the script's result.
                bridge?.webView?.evaluateJavascript("window.__SHIURIM_DEBUG=true;", null)
            }
        }
    }

    // Every dev override below is gated on the package being debuggable.
    private fun debuggable(): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    // Debug builds only: non-empty SHIURIM_DEV_* process env vars first, then
    // the global dev file, whose entries override the env values.
    private fun devEnv(): Map<String, String> {
        // In release builds every dev lookup in this class therefore comes back null.
        if (!debuggable()) return emptyMap()
        // Entries from the process env go in first; matching keys read from the dev file below
        // overwrite them.
        val env = mutableMapOf<String, String>()
        // Each variable is copied only when set and non-empty, so an empty variable behaves
        // exactly like an absent one.
        System.getenv("SHIURIM_DEV_TOKEN")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_TOKEN"] = it }
        System.getenv("SHIURIM_DEV_WEB_TOKEN")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_WEB_TOKEN"] = it }
        System.getenv("SHIURIM_DEV_ABS")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_ABS"] = it }
        System.getenv("SHIURIM_DEV_TAB")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_TAB"] = it }
        System.getenv("SHIURIM_DEV_SOURCE")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_SOURCE"] = it }
        System.getenv("SHIURIM_DEV_USER")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_USER"] = it }
        System.getenv("SHIURIM_DEV_API_BASE")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_API_BASE"] = it }
        System.getenv("SHIURIM_DEV_SIGNIN")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_SIGNIN"] = it }
        System.getenv("SHIURIM_DEV_TAB_CYCLES")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_TAB_CYCLES"] = it }
        System.getenv("SHIURIM_DEV_SETTINGS_CYCLES")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_SETTINGS_CYCLES"] = it }
        System.getenv("SHIURIM_DEV_ACTIVATE_PACKAGES")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_ACTIVATE_PACKAGES"] = it }
        System.getenv("SHIURIM_DEV_LAYOUT")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_LAYOUT"] = it }
        System.getenv("SHIURIM_DEV_READER_ROLE")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_READER_ROLE"] = it }
        System.getenv("SHIURIM_DEV_SEIF")?.takeIf { it.isNotEmpty() }
            ?.let { env["SHIURIM_DEV_SEIF"] = it }
        // Fixed device path, read again on every devEnv call, so edits take effect at the next
        // load or devBootstrap.
        val file = File("/data/local/tmp/shiurim-dev.env")
        // If the file is missing or unreadable, only the env values count.
        if (file.canRead()) {
            for (line in file.readLines()) {
                // Blank lines and lines starting with '#' are skipped after trimming.
                val t = line.trim()
                if (t.isEmpty() || t.startsWith("#")) continue
                // Any key with the SHIURIM_DEV_ prefix is stored, including ones no caller reads.
                if (!t.startsWith("SHIURIM_DEV_")) continue // not ours — ignore
                // The split happens at the first '='. For example, SHIURIM_DEV_TAB=a=b gives the
                // key SHIURIM_DEV_TAB and the value a=b. Key and value are not trimmed, so a space
                // before '=' ends up in the key and that key will not match any lookup.
                val eq = t.indexOf('=')
                // eq > 0 is true whenever an '=' exists, because of the prefix check; lines
                // without '=' are skipped. An empty value from the file overrides a non-empty env
                // value.
                if (eq > 0) env[t.substring(0, eq)] = t.substring(eq + 1)
            }
        }
        // A new map on each call; callers that read several keys take one snapshot.
        return env
    }

    // Store the dev token from devEnv() so the first probes run signed in.
    private fun applyDevTokenFromEnv() {
        // An absent or empty token leaves whatever token TokenStore already holds.
        devEnv()["SHIURIM_DEV_TOKEN"]?.takeIf { it.isNotEmpty() }?.let {
            TokenStore.store(context, it)
        }
    }

    // ─── Auth ────────────────────────────────────────────────────────────
    @PluginMethod
    fun signIn(call: PluginCall) {
        call.setKeepAlive(true)  // resolved later, in handleOnNewIntent, when the callback lands
        // Only the most recent call is held here. A second signIn before the callback arrives
        // replaces the first, and only the newer one is resolved by handleOnNewIntent.
        signInCall = call
        // Given the activity, so it is started on the UI thread.
        activity.runOnUiThread { auth.start(activity) }
    }

    /**
     * Capacitor forwards new intents here. The intent is ignored when it has no data URI, when its
     * scheme is not callbackScheme, or when no sign-in is pending.
     */
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        val uri = intent.data ?: return
        if (uri.scheme != callbackScheme) return
        val call = signInCall ?: return
        // Cleared before the worker runs, so a second redirect that arrives meanwhile finds no
        // call and is ignored.
        signInCall = null
        // handleCallback runs on the worker, off the UI thread, and queues behind any activation
        // or section job already waiting.
        worker.execute {
            // A null failure means success. For example, (null, "t", "") resolves as { status:
            // "ok", webToken: "t" }.
            val (failure, webToken, userName) = auth.handleCallback(uri)
            // The status is the failure's code, or "ok" when there is none.
            val result = JSObject().put("status", failure?.code ?: "ok")
            if (webToken != null) result.put("webToken", webToken)
            // Null and empty user names are both left out of the result.
            if (!userName.isNullOrEmpty()) result.put("userName", userName)
            call.resolve(result)
            // The saved call is released from the bridge only after resolving, once its single
            // result has been delivered.
            call.release(bridge)
        }
    }

    /**
     * Runs on the plugin thread and resolves "ok" no matter what auth.signOut did.
     */
    @PluginMethod
    fun signOut(call: PluginCall) {
        // Creates the lazy NativeAuth if no earlier call did.
        auth.signOut()
        call.resolve(JSObject().put("status", "ok"))
    }

    // Debug builds only: hands the dev overrides from devEnv() to the web side.
    @PluginMethod
    fun devBootstrap(call: PluginCall) {
        // In release builds the result is an empty object, with no status.
        if (!debuggable()) {
            call.resolve(JSObject())
            return
        }
        // Re-apply the dev token on every bootstrap.
        applyDevTokenFromEnv()
        // Read after the token is stored. The dev file is read twice in this call, once in
        // applyDevTokenFromEnv and once here.
        val env = devEnv()
        val result = JSObject()
        // status, webToken and userName appear only when a non-empty web token is set. Without one
        // there is no status key at all.
        env["SHIURIM_DEV_WEB_TOKEN"]?.takeIf { it.isNotEmpty() }?.let { webToken ->
            result.put("status", "ok")
            result.put("webToken", webToken)
            // Falls back to "devreader" when SHIURIM_DEV_USER is unset or was dropped as empty.
            result.put("userName", env["SHIURIM_DEV_USER"] ?: "devreader")
        }
        // Non-numeric values are dropped silently; "12" becomes 12, and "12a" is left out.
        env["SHIURIM_DEV_ABS"]?.toIntOrNull()?.let { result.put("abs", it) }
        env["SHIURIM_DEV_TAB"]?.takeIf { it.isNotEmpty() }?.let { result.put("biurimTab", it) }
        env["SHIURIM_DEV_SOURCE"]?.takeIf { it.isNotEmpty() }?.let { result.put("source", it) }
        env["SHIURIM_DEV_API_BASE"]?.takeIf { it.isNotEmpty() }?.let { result.put("apiBase", it) }
        // Comma-separated package ids, trimmed, empties dropped.
        env["SHIURIM_DEV_ACTIVATE_PACKAGES"]?.takeIf { it.isNotEmpty() }?.let { raw ->
            val list = JSArray()
            // For example, "a, b,,c" becomes ["a","b","c"]. A value made only of commas yields an
            // empty array, which is still sent.
            raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { list.put(it) }
            result.put("activatePackages", list)
        }
        env["SHIURIM_DEV_SIGNIN"]?.let { raw ->
            if (raw.lowercase() in listOf("1", "true", "yes")) {
                result.put("signIn", true)
            }
        }
        // Zero, negative and non-numeric counts are all left out.
        env["SHIURIM_DEV_TAB_CYCLES"]?.toIntOrNull()?.takeIf { it > 0 }
            ?.let { result.put("tabCycles", it) }
        env["SHIURIM_DEV_SETTINGS_CYCLES"]?.toIntOrNull()?.takeIf { it > 0 }
            ?.let { result.put("settingsCycles", it) }
        env["SHIURIM_DEV_LAYOUT"]?.takeIf { it.isNotEmpty() }
            ?.let { result.put("layout", it) }
        env["SHIURIM_DEV_READER_ROLE"]?.takeIf { it.isNotEmpty() }
            ?.let { result.put("readerRole", it) }
        env["SHIURIM_DEV_SEIF"]?.takeIf { it.isNotEmpty() }
            ?.let { result.put("seif", it) }
        call.resolve(result)
    }

    @PluginMethod
    fun authState(call: PluginCall) {
        // Answered on the plugin thread from the current state of NativeAuth, with no network step
        // in this method.
        call.resolve(JSObject().put("signedIn", auth.isSignedIn))
    }

    // ─── Activation ──────────────────────────────────────────────────────
    @PluginMethod
    fun activate(call: PluginCall) {
        // A missing packageId resolves at once with status "error" and an empty packageId, and no
        // event is sent.
        val packageId = call.getString("packageId") ?: run {
            call.resolve(JSObject().put("status", "error").put("packageId", ""))
            return
        }
        // Checked on the plugin thread. An already activated package returns its stored version
        // without queuing work or notifying listeners.
        val existing = ActivationRegistry.state(context, packageId)
        if (existing is ActivationRegistry.State.Activated) {
            call.resolve(
                JSObject()
                    .put("status", "alreadyActivated")
                    .put("packageId", packageId)
                    .put("packageVersion", existing.version),
            )
            return
        }
        // Later activations queue behind any job the worker is still running.
        worker.execute {
            when (val result = activation.activate(packageId)) {
                is Activation.Result.Activated -> {
                    // Listeners hear about the activation before the call resolves.
                    val update = JSObject().put("packageId", packageId).put("state", "activated")
                    notifyListeners("activationChanged", update)
                    call.resolve(
                        JSObject()
                            .put("status", "activated")
                            .put("packageId", packageId)
                            .put("packageVersion", result.version),
                    )
                }
                is Activation.Result.Failed -> {
                    // Only NOT_ENTITLED is reported to listeners as "unavailable"; every other
                    // error is reported as "needsActivation". The call itself gets the raw error
                    // code.
                    val state = if (result.error == ProtectedError.NOT_ENTITLED) "unavailable" else "needsActivation"
                    notifyListeners(
                        "activationChanged",
                        JSObject().put("packageId", packageId).put("state", state),
                    )
                    call.resolve(JSObject().put("status", result.error.code).put("packageId", packageId))
                }
            }
        }
    }

    // Ensures a ready v2 package exists and returns its native path; the
    // work runs on the worker.
    @PluginMethod
    fun ensureV2Package(call: PluginCall) {
        // A missing packageId resolves at once as "error", without going to the worker.
        val packageId = call.getString("packageId") ?: run {
            call.resolve(JSObject().put("status", "error").put("packageId", ""))
            return
        }
        // On success, packageId and fingerprint are taken from the ready result rather than from
        // the request.
        worker.execute {
            when (val result = v2Acquire.ensure(packageId)) {
                is V2Acquire.Result.Ok ->
                    call.resolve(
                        JSObject()
                            .put("status", "ready")
                            .put("packageId", result.ready.packageId)
                            .put("fingerprint", result.ready.fingerprint)
                            .put("nativePath", result.ready.nativePath),
                    )
                is V2Acquire.Result.Failed ->
                    call.resolve(JSObject().put("status", result.error.code).put("packageId", packageId))
            }
        }
    }

    // Reports the ready v2 package on disk with its native path, or "absent".
    @PluginMethod
    fun v2PackageState(call: PluginCall) {
        // A missing packageId reads as "absent" here, not "error".
        val packageId = call.getString("packageId") ?: run {
            call.resolve(JSObject().put("status", "absent").put("packageId", ""))
            return
        }
        // Answered on the plugin thread from the stores alone. Both a current fingerprint and a
        // ready mark for that fingerprint are required; either one missing gives "absent".
        val fingerprint = V2PackageStore.currentFingerprint(context, packageId)
        if (fingerprint != null && V2PackageStore.isReady(context, packageId, fingerprint)) {
            // Only this directory's absolutePath goes to the web side, as nativePath.
            val dir = V2PackageStore.readyDir(context, packageId, fingerprint)
            call.resolve(
                JSObject()
                    .put("status", "ready")
                    .put("packageId", packageId)
                    .put("fingerprint", fingerprint)
                    .put("nativePath", dir.absolutePath),
            )
        } else {
            call.resolve(JSObject().put("status", "absent").put("packageId", packageId))
        }
    }

    @PluginMethod
    fun activationState(call: PluginCall) {
        // A missing packageId reads as "unavailable".
        val packageId = call.getString("packageId") ?: run {
            call.resolve(JSObject().put("state", "unavailable").put("packageId", ""))
            return
        }
        // The when covers Activated and NeedsActivation, the two states this method handles.
        when (val state = ActivationRegistry.state(context, packageId)) {
            is ActivationRegistry.State.Activated ->
                call.resolve(
                    JSObject()
                        .put("state", "activated")
                        .put("packageId", packageId)
                        .put("packageVersion", state.version),
                )
            is ActivationRegistry.State.NeedsActivation ->
                call.resolve(
                    JSObject()
                        .put("state", "needsActivation")
                        .put("packageId", packageId)
                        .put("reason", state.reason.code),
                )
        }
    }

    @PluginMethod
    fun deactivate(call: PluginCall) {
        // Without a packageId nothing is removed, and the result has status "error" only.
        val packageId = call.getString("packageId") ?: run {
            call.resolve(JSObject().put("status", "error"))
            return
        }
        // Both package stores and the registry entry are cleared, in that order, on the plugin
        // thread. Listeners then hear "needsActivation" and the call resolves "ok", even when
        // nothing was stored for the id.
        PackageStore.removeAll(context, packageId)
        V2PackageStore.removeAll(context, packageId)
        ActivationRegistry.forget(context, packageId)
        notifyListeners("activationChanged", JSObject().put("packageId", packageId).put("state", "needsActivation"))
        call.resolve(JSObject().put("status", "ok"))
    }

    // ─── Protected render ────────────────────────────────────────────────
    @PluginMethod
    fun mountPane(call: PluginCall) {
        // The viewId and frame are checked on the plugin thread; the view work waits for the UI
        // thread.
        val viewId = call.getString("viewId") ?: run {
            call.resolve(JSObject().put("status", "error"))
            return
        }
        val frame = call.getObject("frame") ?: run {
            call.resolve(JSObject().put("status", "error"))
            return
        }
        // Display options and layer lists are parsed before the UI hop. With no composition or no
        // layers, both lists are empty.
        val display = DisplayOptions.from(call.getObject("display"))
        val composition = call.getObject("composition")
        val layers = composition?.optJSONArray("layers")
        val works = layerValues(layers, "workId")
        val packageIds = layerValues(layers, "packageId")
        activity.runOnUiThread {
            // A stale session or compositionId stops the mount before any existing pane for this
            // viewId is touched.
            val reject = rejectStale(call, viewId)
            if (reject != null) {
                call.resolve(JSObject().put("status", reject))
                return@runOnUiThread
            }
            // The pane is added as a sibling of the WebView in the WebView's parent, so margins
            // are relative to that parent. If the parent is not a ViewGroup, the mount fails with
            // "error".
            val host = bridge.webView.parent as? ViewGroup
            if (host == null) {
                call.resolve(JSObject().put("status", "error"))
                return@runOnUiThread
            }
            // A remount of the same viewId first clears and detaches the old pane, so the
            // hierarchy never holds two views for one id.
            panes[viewId]?.let {
                it.clear()
                (it.parent as? ViewGroup)?.removeView(it)
            }
            paneWorks[viewId] = works
            // Uses the call's compositionId, falling back to the ownership's current one, then to
            // "". This value is only read back in the debug census.
            paneCompositions[viewId] = call.getString("compositionId") ?: (ownership.compositionId ?: "")
            // The entry is removed when no layer names a package, so a value from an earlier mount
            // under this viewId does not survive.
            if (packageIds.isNotEmpty()) panePackages[viewId] = packageIds.first() else panePackages.remove(viewId)
            val pane = ProtectedPaneView(context, display).also {
                // Pairs each layer's workId with its role. Layers that are not objects or have no
                // workId are skipped. A missing role becomes "", so [{workId:"w1"}] gives
                // [("w1","")].
                it.composition = (0 until (layers?.length() ?: 0)).mapNotNull { i ->
                    val layer = layers?.optJSONObject(i) ?: return@mapNotNull null
                    val workId = layer.optString("workId")
                    if (workId.isEmpty()) null else workId to layer.optString("role")
                }
                // The pane is given the WebView as its forward target.
                it.forwardTarget = bridge.webView
                // Re-derive this pane's viewport layout when it reports a move.
                it.onPositionChanged = { _, _ ->
                    activity.runOnUiThread {
                        // The pane is looked up again when the callback fires, so the callback of
                        // a replaced pane moves whatever pane currently holds this viewId, and
                        // does nothing once the id has been dropped.
                        val moved = panes[viewId] ?: return@runOnUiThread
                        // Only panes placed by content-space frames follow moves; viewport frames
                        // stay where they were put.
                        if (!itemContent.containsKey(viewId)) return@runOnUiThread
                        // The empty object is never used, because stored content geometry exists
                        // at this point and viewportFrame builds the rect from it.
                        moved.layoutParams = layoutFor(viewportFrame(viewId, JSObject()))
                        moved.requestLayout()
                    }
                }
            }
            // Must run before the next line, so viewportFrame sees this frame's content geometry,
            // or falls back to the frame itself for a viewport frame.
            storeContent(viewId, frame)
            // layoutFor turns CSS px into device px, using the frame after scroll and origin
            // offsets are applied.
            host.addView(pane, layoutFor(viewportFrame(viewId, frame)))
            // The clip rects are taken from the raw frame and made relative to its x and y, not
            // from the scroll-adjusted rect.
            pane.applyClip(
                clipLocal(frame),
                holesLocal(frame),
                visibleLocal(frame),
            )
            // The pane is registered only after it is attached and clipped, so other calls find it
            // fully set up.
            panes[viewId] = pane
            // Resolved only on the UI thread, after the pane is in the hierarchy.
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun measureSections(call: PluginCall) {
        // A missing refs array means no refs. The heights array then comes back empty, but the
        // measuring job still runs.
        val refs = call.getArray("refs", JSArray())?.toList<String>() ?: emptyList()
        // Fractional widths are truncated, so 320.7 becomes 320. A missing width, or one at or
        // below zero, gives "error" at once.
        val width = call.getDouble("width")?.toInt() ?: 0
        if (width <= 0) {
            call.resolve(JSObject().put("status", "error").put("heights", JSArray()))
            return
        }
        // A mounted pane measures with its own works and package; without a
        // viewId the composition passed in the call is used.
        val viewId = call.getString("viewId")
        val pane = viewId?.let { panes[it] }
        val works: List<String>
        val packageId: String?
        if (viewId != null) {
            // A viewId that names no pane is "unknownPane". Without a viewId, the call's own
            // composition is used instead.
            if (pane == null) {
                call.resolve(JSObject().put("status", "unknownPane").put("heights", JSArray()))
                return
            }
            works = paneWorks[viewId] ?: emptyList()
            packageId = panePackages[viewId]
        } else {
            val layers = call.getObject("composition")?.optJSONArray("layers")
            works = layerValues(layers, "workId")
            packageId = layerValues(layers, "packageId").firstOrNull()
        }
        // A mounted pane's current options take priority over any display object in the call.
        val options = pane?.options ?: DisplayOptions.from(call.getObject("display"))
        worker.execute {
            // Section loading and measuring both run on the worker, off the plugin thread.
            val result = SectionSource.sections(context, refs, works, packageId)
            val heights = ProtectedPaneView.measure(context, result.sections, width, options)
            // "packageMissing" still carries a height for every ref.
            val status = if (result.available.isEmpty()) "packageMissing" else "ok"
            // Heights follow the order of refs, with 0 for any ref missing from the map. For
            // example, refs ["a","b"] with {a:120} gives [120,0].
            call.resolve(JSObject().put("status", status).put("heights", JSArray(refs.map { heights[it] ?: 0 })))
        }
    }

    @PluginMethod
    fun prepareSections(call: PluginCall) {
        // Every early exit reports all requested refs as missing; with no viewId that list is
        // empty.
        val viewId = call.getString("viewId") ?: run {
            call.resolve(empty("error", emptyList()))
            return
        }
        val refs = call.getArray("refs", JSArray())?.toList<String>() ?: emptyList()
        // A first check on the plugin thread. The pane is looked up again on the UI thread,
        // because it can be dropped while the worker runs.
        if (panes[viewId] == null) {
            call.resolve(empty("unknownPane", refs))
            return
        }
        // With no installed activations, the call returns "needsActivation" without queuing work.
        if (ActivationRegistry.installed(context).isEmpty()) {
            call.resolve(empty("needsActivation", refs))
            return
        }
        worker.execute {
            // The works and package are read when the job runs, so a remount queued before it
            // changes what is loaded.
            val result =
                SectionSource.sections(context, refs, paneWorks[viewId] ?: emptyList(), panePackages[viewId])
            val sections = result.sections
            val available = result.available
            val missing = result.missing
            val failure = result.failure
            // A failure is reported only when nothing is available. If some refs are available,
            // the failure is ignored and those sections are rendered.
            if (available.isEmpty() && failure != null) {
                // Listeners hear the failure code for this viewId before the call resolves with
                // the same code.
                notifyListeners("protectedError", JSObject().put("viewId", viewId).put("code", failure.code))
                call.resolve(
                    JSObject()
                        .put("status", failure.code)
                        .put("availableRefs", JSArray(emptyList<String>()))
                        .put("missingRefs", JSArray(missing)),
                )
                return@execute
            }
            // Rendering needs the UI thread; the worker only loads the sections.
            activity.runOnUiThread {
                // Ownership is checked again after the worker, because the session or composition
                // may have changed while sections loaded.
                val reject = rejectStale(call, viewId)
                if (reject != null) {
                    call.resolve(
                        JSObject()
                            .put("status", reject)
                            .put("availableRefs", JSArray(emptyList<String>()))
                            .put("missingRefs", JSArray(missing)),
                    )
                    return@runOnUiThread
                }
                val pane = panes[viewId]
                if (pane == null) {
                    call.resolve(empty("unknownPane", refs))
                    return@runOnUiThread
                }
                // Renders whatever came back, even when no ref was available.
                pane.render(sections)
                call.resolve(
                    JSObject()
                        .put("status", if (available.isEmpty()) "packageMissing" else "ok")
                        .put("availableRefs", JSArray(available))
                        .put("missingRefs", JSArray(missing)),
                )
            }
        }
    }

    @PluginMethod
    fun follow(call: PluginCall) {
        val viewId = call.getString("viewId") ?: run {
            call.resolve(JSObject().put("status", "error"))
            return
        }
        val ref = call.getString("ref") ?: run {
            call.resolve(JSObject().put("status", "error"))
            return
        }
        // A missing progress means 0.0.
        val progress = call.getDouble("progress") ?: 0.0
        activity.runOnUiThread {
            val reject = rejectStale(call, viewId)
            if (reject != null) {
                call.resolve(JSObject().put("status", reject))
                return@runOnUiThread
            }
            val pane = panes[viewId] ?: run {
                call.resolve(JSObject().put("status", "unknownPane"))
                return@runOnUiThread
            }
            // The pane's follow result decides the status: false becomes "packageMissing".
            call.resolve(JSObject().put("status", if (pane.follow(ref, progress)) "ok" else "packageMissing"))
        }
    }

    @PluginMethod
    fun setDisplayOptions(call: PluginCall) {
        val viewId = call.getString("viewId") ?: run {
            call.resolve(JSObject().put("status", "error"))
            return
        }
        activity.runOnUiThread {
            val reject = rejectStale(call, viewId)
            if (reject != null) {
                call.resolve(JSObject().put("status", reject))
                return@runOnUiThread
            }
            val pane = panes[viewId] ?: run {
                call.resolve(JSObject().put("status", "unknownPane"))
                return@runOnUiThread
            }
            // The call's display object is parsed with the pane's current options passed as the
            // second argument to DisplayOptions.from.
            pane.apply(DisplayOptions.from(call.getObject("display"), pane.options))
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun updateFrame(call: PluginCall) {
        val viewId = call.getString("viewId") ?: run {
            call.resolve(JSObject().put("status", "error"))
            return
        }
        // The viewId and frame are required; either one missing gives "error" before any UI work.
        val frame = call.getObject("frame") ?: run {
            call.resolve(JSObject().put("status", "error"))
            return
        }
        activity.runOnUiThread {
            val reject = rejectStale(call, viewId)
            if (reject != null) {
                call.resolve(JSObject().put("status", reject))
                return@runOnUiThread
            }
            val pane = panes[viewId] ?: run {
                call.resolve(JSObject().put("status", "unknownPane"))
                return@runOnUiThread
            }
            // Must come before viewportFrame. For a content frame it stores the new geometry; for
            // a viewport frame it drops stored geometry, so the frame is used as given.
            storeContent(viewId, frame)
            val vp = viewportFrame(viewId, frame)
            pane.layoutParams = layoutFor(vp)
            // The clip rects come from the raw frame, as in mountPane.
            pane.applyClip(clipLocal(frame), holesLocal(frame), visibleLocal(frame))
            // requestLayout makes the new layout params take effect on the next layout pass.
            pane.requestLayout()
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    // Stores the scroll roots and re-lays out every pane with content geometry.
    @PluginMethod
    fun setContentScroll(call: PluginCall) {
        activity.runOnUiThread {
            // A null viewId checks the session and composition without tying the check to any
            // pane.
            val reject = ownership.rejectMutation(
                call.getString("session"),
                call.getString("compositionId"),
                null,
            )
            if (reject != null) {
                call.resolve(JSObject().put("status", reject))
                return@runOnUiThread
            }
            // The whole map is replaced. A root that is missing from the new object is gone, and
            // panes pointing at it fall back to zero scroll and zero origin.
            scrollRoots = parseScrollRoots(call.getObject("roots"))
            // Re-places every content-space pane from the new roots in one pass on the UI thread.
            applyAllFromScroll()
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun setOccluders(call: PluginCall) {
        // Re-derives every pane's layout from the stored scroll state.
        activity.runOnUiThread {
            val reject = ownership.rejectMutation(
                call.getString("session"),
                call.getString("compositionId"),
                null,
            )
            if (reject != null) {
                call.resolve(JSObject().put("status", reject))
                return@runOnUiThread
            }
            // Nothing from the call except session and compositionId is read; the panes are placed
            // again from the stored geometry and roots.
            applyAllFromScroll()
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun unmountPane(call: PluginCall) {
        val viewId = call.getString("viewId") ?: run {
            call.resolve(JSObject().put("status", "error"))
            return
        }
        activity.runOnUiThread {
            // Only the session is checked, so a pane can be unmounted after its compositionId has
            // changed.
            val reject = ownership.rejectSessionOnly(call.getString("session"))
            if (reject != null) {
                call.resolve(JSObject().put("status", reject))
                return@runOnUiThread
            }
            // An unknown viewId is a no-op that still resolves "ok".
            dropPane(viewId)
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun unmountAllPanes(call: PluginCall) {
        activity.runOnUiThread {
            // Any result other than "ok" is reported as "staleSession", whatever rejection
            // adoptSession returned.
            val adopted = ownership.adoptSession(call.getString("session"))
            if (adopted != "ok") {
                call.resolve(JSObject().put("status", "staleSession"))
                return@runOnUiThread
            }
            // This also drops scroll roots and all content geometry, not only the pane views.
            clearAllPanes()
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun reconcilePanes(call: PluginCall) {
        // Empty ids are dropped. A missing array is an empty desired list, which is passed on to
        // ownership.reconcile.
        val desired = ArrayList<String>()
        val arr = call.getArray("desiredViewIds")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val v = arr.optString(i)
                if (v.isNotEmpty()) desired.add(v)
            }
        }
        activity.runOnUiThread {
            // Unlike rejectMutation, this returns "ok" on success and a status string otherwise.
            val reject = ownership.reconcile(
                call.getString("session"),
                call.getString("compositionId"),
                desired,
            )
            if (reject != "ok") {
                call.resolve(JSObject().put("status", reject))
                return@runOnUiThread
            }
            // The keys are copied with toList first, so dropPane can remove entries from panes
            // while this loop runs.
            for (id in ownership.viewIdsToRemove(panes.keys.toList())) dropPane(id)
            val live = JSArray()
            // Sorted so the web side gets a stable order.
            for (id in panes.keys.sorted()) live.put(id)
            call.resolve(
                JSObject()
                    .put("status", "ok")
                    .put("live", live)
                    .put("compositionId", ownership.compositionId ?: ""),
            )
        }
    }

    @PluginMethod
    fun setOccluded(call: PluginCall) {
        // A missing flag means not occluded, so a bare call un-occludes every pane.
        val occluded = call.getBoolean("occluded") ?: false
        activity.runOnUiThread {
            val reject = ownership.rejectMutation(
                call.getString("session"),
                call.getString("compositionId"),
                null,
            )
            if (reject != null) {
                call.resolve(JSObject().put("status", reject))
                return@runOnUiThread
            }
            // Applies to every registered pane; no viewId is involved.
            for (pane in panes.values) pane.setOccluded(occluded)
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun debugLiveViews(call: PluginCall) {
        // Release builds get an empty object.
        if (!debuggable()) {
            call.resolve(JSObject())
            return
        }
        activity.runOnUiThread {
            // toList takes a snapshot of the synchronized map's entries, so the loop does not
            // iterate the live map.
            val snapshot = panes.toList()
            val ids = JSArray()
            val detail = JSArray()
            for ((id, pane) in snapshot) {
                ids.put(id)
                detail.put(paneCensus(id, pane))
            }
            // Walks the real view tree, so it can find panes the registry no longer holds.
            val census = collectHierarchy()
            call.resolve(
                JSObject()
                    .put("totalLive", snapshot.size)
                    .put("session", ownership.session ?: "")
                    .put("compositionId", ownership.compositionId ?: "")
                    .put("ids", ids)
                    .put("panes", detail)
                    // Hierarchy census: what the view tree actually holds,
                    // including views no registry knows about.
                    .put("protectedPaneCount", census.paneCount)
                    .put("isolatedProtectedWebViewCount", census.isolatedCount)
                    .put("wkWebViewCount", census.webViewCount)
                    .put("hierarchyPanes", census.panes)
                    .put("hierarchyIsolated", census.isolated),
            )
        }
    }

    override fun handleOnDestroy() {
        // Panes are cleared first. shutdownNow then interrupts a running job and discards queued
        // ones, so the calls those jobs would have resolved get no answer from them.
        clearAllPanes()
        worker.shutdownNow()
        super.handleOnDestroy()
    }

    // ─── Frame mechanics ─────────────────────────────────────────────────
    // One place that drops all of a viewId's state.
    private fun dropPane(viewId: String) {
        // An unknown viewId leaves every map unchanged.
        paneWorks.remove(viewId)
        panePackages.remove(viewId)
        paneCompositions.remove(viewId)
        itemContent.remove(viewId)
        // The registry entry is removed before the view is cleared and detached.
        panes.remove(viewId)?.let {
            it.clear()
            (it.parent as? ViewGroup)?.removeView(it)
        }
    }

    /**
     * A plain map, touched only on the UI thread: in mountPane, dropPane, clearAllPanes and the
     * census. It feeds the census only.
     */
    private val paneCompositions = mutableMapOf<String, String>()

    /**
     * Runs on the UI thread from unmountAllPanes, and from handleOnDestroy.
     */
    private fun clearAllPanes() {
        // Each pane is cleared and detached before the maps are emptied.
        for (pane in panes.values) {
            pane.clear()
            (pane.parent as? ViewGroup)?.removeView(pane)
        }
        panes.clear()
        paneWorks.clear()
        panePackages.clear()
        paneCompositions.clear()
        itemContent.clear()
        // Unlike dropPane, this also resets the scroll roots.
        scrollRoots = emptyMap()
    }

    // Hierarchy census — answers "what exists" directly, not the registry's
    // opinion.
    private data class HierarchyCensus(
        val paneCount: Int,
        val isolatedCount: Int,
        val webViewCount: Int,
        val panes: JSArray,
        val isolated: JSArray,
    )

    /**
     * Depth-first walk. The first matching type decides the bucket, so each view is counted at
     * most once.
     */
    private fun collectHierarchy(): HierarchyCensus {
        val panesOut = JSArray()
        val isolatedOut = JSArray()
        var paneCount = 0
        var isolatedCount = 0
        var webViewCount = 0

        fun walk(view: View) {
            if (view is ProtectedPaneView) {
                paneCount += 1
                // Reverse lookup by identity; a pane that is not in the registry reports "" as its
                // viewId.
                val id = panes.entries.firstOrNull { it.value === view }?.key ?: ""
                panesOut.put(
                    JSObject()
                        .put("nativeClass", "ProtectedPaneView")
                        .put("viewId", id)
                        .put("session", ownership.session ?: "")
                        .put("compositionId", paneCompositions[id] ?: ownership.compositionId ?: "")
                        .put("hidden", view.visibility != View.VISIBLE)
                        .put("inRegistry", panes.values.any { it === view }),
                )
            } else if (view is ProtectedWebView) {
                isolatedCount += 1
                isolatedOut.put(
                    JSObject().put("nativeClass", "ProtectedWebView").put("hidden", view.visibility != View.VISIBLE),
                )
            } else if (view is WebView) {
                webViewCount += 1
            }
            // The walk also descends into the children of panes and WebViews.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }

        /**
         * The window's decor view is preferred; the WebView's root view is used only when there is
         * no window.
         */
        val root = activity.window?.decorView ?: bridge.webView?.rootView
        /**
         * With no root at all, every count is zero.
         */
        if (root != null) walk(root)
        return HierarchyCensus(paneCount, isolatedCount, webViewCount, panesOut, isolatedOut)
    }

    private fun paneCensus(id: String, pane: ProtectedPaneView): JSObject {
        val density = context.resources.displayMetrics.density
        // Without FrameLayout params, position and size fall back to the pane's x, y, width and
        // height.
        val lp = pane.layoutParams as? FrameLayout.LayoutParams
        val clip = pane.visibleClip
        val clipJs = JSObject()
        if (clip != null) {
            // Device px divided by density. For example, a left edge of 100 at density 2.0 reports
            // 50.0.
            clipJs.put("x", cssPx(density, clip.left.toFloat()))
            clipJs.put("y", cssPx(density, clip.top.toFloat()))
            clipJs.put("w", cssPx(density, clip.width().toFloat()))
            clipJs.put("h", cssPx(density, clip.height().toFloat()))
        }
        val worksArr = JSArray()
        // Registered works are preferred; when there are none, the work ids of the pane's
        // composition pairs are used.
        for (work in paneWorks[id]?.takeIf { it.isNotEmpty() } ?: pane.composition.map { it.first }) {
            worksArr.put(work)
        }
        val rolesArr = JSArray()
        for ((_, role) in pane.composition) rolesArr.put(role)
        return JSObject()
            .put("viewId", id)
            .put("nativeClass", "ProtectedPaneView")
            .put("session", ownership.session ?: "")
            .put("compositionId", paneCompositions[id] ?: ownership.compositionId ?: "")
            .put("x", cssPx(density, lp?.leftMargin?.toFloat() ?: pane.x))
            .put("y", cssPx(density, lp?.topMargin?.toFloat() ?: pane.y))
            .put("w", cssPx(density, (lp?.width ?: pane.width).toFloat()))
            .put("h", cssPx(density, (lp?.height ?: pane.height).toFloat()))
            .put("clip", clipJs)
            .put("fontFamily", pane.options.fontFamily)
            .put("fontSize", pane.options.fontSize.toDouble().jsonNum())
            .put("lineHeight", pane.options.lineHeight.toDouble().jsonNum())
            .put("ink", pane.options.inkHex)
            .put("theme", pane.options.theme)
            .put("nikud", pane.options.nikud)
            .put("leaf", pane.options.leaf)
            .put("direction", "rtl")
            .put("prepared", pane.preparedRefs.size)
            .put("glyphChars", pane.glyphChars)
            .put("clipEmpty", pane.clipEmpty)
            .put("mounted", pane.parent != null)
            .put("hidden", pane.visibility != View.VISIBLE)
            .put("works", worksArr)
            .put("roles", rolesArr)
            .put("holes", pane.holeLocals.size)
            .put("visibleRects", pane.visibleLocals.size)
            // Pane-local rects in CSS px: native pixels divided by density.
            .put("holeRects", rectsJson(pane.holeLocals, density))
            .put("visible", rectsJson(pane.visibleLocals, density))
    }

    /**
     * For example, 300 px at density 2.75 gives about 109.09. A non-finite result, such as one
     * from a zero density, becomes 0.0, because org.json rejects NaN and infinite numbers.
     */
    private fun cssPx(density: Float, value: Float): Double = (value / density).toDouble().jsonNum()

    /**
     * Same conversion as cssPx, applied to each rect's edges and size.
     */
    private fun rectsJson(rects: List<Rect>, density: Float): JSArray {
        val out = JSArray()
        for (r in rects) {
            out.put(
                JSObject()
                    .put("x", (r.left.toDouble() / density.toDouble()).jsonNum())
                    .put("y", (r.top.toDouble() / density.toDouble()).jsonNum())
                    .put("w", (r.width().toDouble() / density.toDouble()).jsonNum())
                    .put("h", (r.height().toDouble() / density.toDouble()).jsonNum()),
            )
        }
        return out
    }

    /**
     * Maps NaN and both infinities to 0.0 so that the JSON puts never receive a non-finite number.
     */
    private fun Double.jsonNum(): Double = if (isFinite()) this else 0.0

    /**
     * Returns null when the call may proceed; otherwise the string to send back as the status.
     */
    private fun rejectStale(call: PluginCall, viewId: String): String? =
        ownership.rejectMutation(call.getString("session"), call.getString("compositionId"), viewId)

    /**
     * Values are in CSS px in content space. scrollRootId defaults to "frameWrap" when the frame
     * does not give one.
     */
    private data class ContentGeom(val x: Double, val y: Double, val w: Double, val h: Double, val scrollRootId: String)

    /**
     * Scroll offset and origin in CSS px, one per scroll root id.
     */
    private data class ScrollRoot(val scrollX: Double, val scrollY: Double, val originX: Double, val originY: Double)

    /**
     * Has an entry only for panes placed by a content-space frame. Read and written on the UI
     * thread.
     */
    private val itemContent = mutableMapOf<String, ContentGeom>()
    /**
     * Always replaced as a whole map, never changed in place.
     */
    private var scrollRoots: Map<String, ScrollRoot> = emptyMap()

    // Store the geometry of a space:"content" frame so a scroll change can
    // re-derive the viewport rect; other frames are not stored.
    private fun storeContent(viewId: String, frame: JSObject) {
        // Only content-space frames are kept. Viewport frames are laid out once, as given, and do
        // not follow scrolling, so a viewport frame drops geometry stored by an earlier one.
        if (frame.optString("space") != "content") {
            itemContent.remove(viewId)
            return
        }
        // Missing numbers read as 0.0, so a content frame without a width gets zero width.
        itemContent[viewId] = ContentGeom(
            x = frame.optDouble("x", 0.0),
            y = frame.optDouble("y", 0.0),
            w = frame.optDouble("width", 0.0),
            h = frame.optDouble("height", 0.0),
            scrollRootId = frame.optString("scrollRootId", "frameWrap"),
        )
    }

    // Viewport rect from the stored content geometry and its root's scroll
    // and origin. Without stored geometry the frame is returned as given.
    private fun viewportFrame(viewId: String, frame: JSObject): JSObject {
        // For a viewport frame, the frame object is returned unchanged.
        val geo = itemContent[viewId] ?: return frame
        // An unknown root id counts as zero scroll and zero origin.
        val root = scrollRoots[geo.scrollRootId]
        // For example, content y=500 with scrollY=300 and originY=64 gives viewport y=264. Width
        // and height are kept.
        return JSObject()
            .put("x", geo.x - (root?.scrollX ?: 0.0) + (root?.originX ?: 0.0))
            .put("y", geo.y - (root?.scrollY ?: 0.0) + (root?.originY ?: 0.0))
            .put("width", geo.w)
            .put("height", geo.h)
    }

    /**
     * A null roots object clears every root.
     */
    private fun parseScrollRoots(obj: JSObject?): Map<String, ScrollRoot> {
        if (obj == null) return emptyMap()
        val out = mutableMapOf<String, ScrollRoot>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Entries that are not objects are skipped, so their ids read as having no root.
            val entry = obj.getJSObject(key) ?: continue
            out[key] = ScrollRoot(
                scrollX = entry.optDouble("scrollX", 0.0),
                scrollY = entry.optDouble("scrollY", 0.0),
                originX = entry.optDouble("originX", 0.0),
                originY = entry.optDouble("originY", 0.0),
            )
        }
        return out
    }

    /**
     * Panes without content geometry keep their current placement.
     */
    private fun applyAllFromScroll() {
        for ((viewId, pane) in panes) {
            if (!itemContent.containsKey(viewId)) continue
            val vp = viewportFrame(viewId, JSObject())
            pane.layoutParams = layoutFor(vp)
            pane.requestLayout()
        }
    }

    /**
     * CSS px times density, truncated toward zero. For example, width 100.5 at density 2.75 gives
     * 276. Negative x or y is kept, which can place a pane partly outside its parent.
     */
    private fun layoutFor(frame: JSObject): FrameLayout.LayoutParams {
        val density = context.resources.displayMetrics.density
        val params = FrameLayout.LayoutParams(
            (frame.optDouble("width", 0.0) * density).toInt(),
            (frame.optDouble("height", 0.0) * density).toInt(),
        )
        params.leftMargin = (frame.optDouble("x", 0.0) * density).toInt()
        params.topMargin = (frame.optDouble("y", 0.0) * density).toInt()
        return params
    }

    private fun clipLocal(frame: JSObject): Rect? {
        // No clip when neither clipW nor clipH is present. When only one is present, the other
        // size reads as 0.
        if (!frame.has("clipW") && !frame.has("clipH")) return null
        val density = context.resources.displayMetrics.density
        fun px(key: String) = (frame.optDouble(key, 0.0) * density).toInt()
        // Each value is scaled and truncated before subtracting. For example, clipX=110 and x=100
        // at density 2 give a left edge of 20.
        val left = px("clipX") - px("x")
        val top = px("clipY") - px("y")
        return Rect(left, top, left + px("clipW"), top + px("clipH"))
    }

    private fun holesLocal(frame: JSObject): List<Rect> = namedRectsLocal(frame, "holes")

    private fun visibleLocal(frame: JSObject): List<Rect> = namedRectsLocal(frame, "visible")

    // Content-space rect array → pane-local px rects (content minus the
    // frame origin); rects of half a CSS px or less are skipped.
    private fun namedRectsLocal(frame: JSObject, key: String): List<Rect> {
        // A missing array gives no rects.
        val arr = frame.optJSONArray(key) ?: return emptyList()
        val density = context.resources.displayMetrics.density
        val originX = frame.optDouble("x", 0.0)
        val originY = frame.optDouble("y", 0.0)
        fun px(value: Double) = (value * density).toInt()
        val out = mutableListOf<Rect>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val w = o.optDouble("w", 0.0)
            val h = o.optDouble("h", 0.0)
            // Rects of half a CSS px or less in either dimension are skipped, so a 0.4-wide sliver
            // adds nothing.
            if (w <= 0.5 || h <= 0.5) continue
            // The frame origin is subtracted in CSS px before scaling. For example, x=130 with
            // origin 100 at density 2 gives 60.
            val left = px(o.optDouble("x", 0.0) - originX)
            val top = px(o.optDouble("y", 0.0) - originY)
            out.add(Rect(left, top, left + px(w), top + px(h)))
        }
        return out
    }

    /**
     * Layer order is kept and duplicates stay. Entries that are not objects, and empty values, are
     * skipped.
     */
    private fun layerValues(layers: JSONArray?, key: String): List<String> {
        val arr = layers ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val value = arr.optJSONObject(i)?.optString(key).orEmpty()
            if (value.isEmpty()) null else value
        }
    }

    /**
     * Reports no available refs and lists every requested ref as missing.
     */
    private fun empty(status: String, refs: List<String>) = JSObject()
        .put("status", status)
        .put("availableRefs", JSArray(emptyList<String>()))
        .put("missingRefs", JSArray(refs))
}
