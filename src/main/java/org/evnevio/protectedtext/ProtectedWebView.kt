/*
 * Hosts a WebView that loads a local reader page from app assets through the custom ptasset scheme
 * and exchanges JSON messages with it. Outbound commands go through send, which holds only the
 * latest payload of each type until the page reports READY, then wraps each one in a numbered
 * envelope and runs it as a JavaScript call. Inbound messages arrive on a message port that is
 * rebuilt after every page load. MessageBroker validates them, and they are then handled on the
 * main thread. Registration with ProtectedViewLifecycle and MessageBroker happens in init and
 * attach and is undone in destroy, after which outbound sends and inbound messages are dropped.
 */
package org.evnevio.protectedtext

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
class ProtectedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

  private val webView = WebView(context)
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Holds one payload per message type while the page is not ready, so a later send of the same
   * type replaces the earlier one. The map keeps the type's first insertion position.
   */
  private val pendingByType = LinkedHashMap<String, JSONObject>()
  val instanceId = ProtectedViewLifecycle.newInstanceId()

  private var incomingPort: WebMessagePort? = null
  private var shellReady = false
  private var destroyed = false
  private var viewId = ""
  private var paneRole = ""
  private var workId = ""
  /**
   * Incremented only when a message is actually evaluated, so payloads replaced in the queue use
   * up no numbers.
   */
  private var sequence = 0
  /**
   * Set to "main" by a sync or restore follow and to "protected" by USER_SCROLL_START. It picks
   * the envelope origin and decides whether page position reports reach onPositionChanged.
   */
  private var leader = "none"
  /**
   * Replayed as RESTORE_POSITION after new sections are presented; also updated from page position
   * reports.
   */
  private var lastFollow: Pair<String, Double>? = null
  /**
   * Stays empty until apply or presentSections runs, and setAppOccluded replays it only when it is
   * non-empty.
   */
  private var lastDisplay = JSONObject()
  var preparedRefs: List<String> = emptyList()
    private set
  var options = DisplayOptions()
  var onFontNudge: ((Int) -> Unit)? = null
  var onPositionChanged: ((String, Double) -> Unit)? = null
  var onUserScrollStart: (() -> Unit)? = null
  var onUserScrollEnd: (() -> Unit)? = null

  init {
    // Remote debugging of WebView contents is enabled only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = false
    webView.settings.databaseEnabled = false
    webView.settings.allowFileAccess = false
    webView.settings.allowContentAccess = false
    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    webView.webChromeClient = WebChromeClient()
    webView.webViewClient = object : WebViewClient() {
      // Returning true cancels the navigation, so the page cannot navigate away to any scheme
      // other than ptasset.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        request.url.scheme != "ptasset"

      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // A request with no path, or with any scheme other than ptasset, gets the empty 403
        // response.
        val path = request.url.path?.trimStart('/') ?: return deny()
        return if (request.url.scheme == "ptasset") serve(path) else deny()
      }

      override fun onPageFinished(view: WebView, url: String) {
        // A new channel is created after each finished load, because a reload discards the page's
        // end of the previous channel.
        attachPort()
      }
    }
    addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    clipChildren = true
    clipToPadding = true
    webView.overScrollMode = WebView.OVER_SCROLL_NEVER
    webView.isLongClickable = false
    webView.isHapticFeedbackEnabled = false
    webView.setOnLongClickListener { true }
    webView.loadUrl("ptasset://local/protected-reader.html")
    ProtectedViewLifecycle.create(instanceId, this)
    // Registered with an empty view id until attach supplies the real one.
    MessageBroker.registerInstance(instanceId, "")
  }

  constructor(context: Context, options: DisplayOptions) : this(context) {
    this.options = options
  }

  fun attach(viewId: String, workId: String = "", pane: String = "") {
    this.viewId = viewId
    this.workId = workId
    // An empty pane argument falls back to paneKind, which infers the role from the two ids.
    paneRole = pane.ifEmpty { paneKind(viewId, workId) }
    MessageBroker.registerInstance(instanceId, viewId)
    ProtectedViewLifecycle.attach(instanceId, viewId, paneRole, workId)
  }

  /** Release callbacks, port, and WebView. */
  fun destroy() {
    // Makes destroy idempotent; the flag also stops every later send and inbound message.
    if (destroyed) return
    destroyed = true
    ProtectedViewLifecycle.detach(instanceId)
    onFontNudge = null
    onPositionChanged = null
    onUserScrollStart = null
    onUserScrollEnd = null
    preparedRefs = emptyList()
    pendingByType.clear()
    // The port is closed and the WebView is detached before WebView.destroy, and the broker and
    // tracker are released last.
    incomingPort?.close()
    incomingPort = null
    webView.stopLoading()
    webView.webChromeClient = null
    (webView.parent as? ViewGroup)?.removeView(webView)
    webView.destroy()
    MessageBroker.unregisterInstance(instanceId)
    ProtectedViewLifecycle.destroy(instanceId)
    (parent as? ViewGroup)?.removeView(this)
  }

  /** Native visibility hint forwarded to the lifecycle tracker. */
  fun noteOccluded(occluded: Boolean) {
    // This only informs the lifecycle tracker; setAppOccluded is the call that tells the page.
    if (occluded) ProtectedViewLifecycle.occlude(instanceId)
    else ProtectedViewLifecycle.activate(instanceId)
  }

  fun apply(options: DisplayOptions) {
    this.options = options
    lastDisplay = displayPayload()
    send("SET_DISPLAY", lastDisplay)
  }

  /** Install sections, reapply display settings and restore the last followed position. */
  fun presentSections(sections: List<Pair<String, Section>>) {
    preparedRefs = sections.map { it.first }
    // Only the first presented ref is reported to the tracker.
    preparedRefs.firstOrNull()?.let { ProtectedViewLifecycle.noteRef(instanceId, it) }
    send("SET_CONTENT", ProtectedHtml.contentPayload(sections, options))
    lastDisplay = displayPayload()
    send("SET_DISPLAY", lastDisplay)
    // The restore marker travels inside the payload, while the envelope origin still depends on
    // leader.
    lastFollow?.let { (ref, fraction) ->
      send("RESTORE_POSITION", JSONObject().put("ref", ref).put("fraction", fraction).put("origin", "restore"))
    }
  }

  fun follow(ref: String, progress: Double, origin: String = "sync"): Boolean {
    // Sync and restore hand leadership to the native side, and any other origin leaves it
    // unchanged. The message is always sent, and the return value only says whether the ref is
    // among the presented sections.
    if (origin == "sync" || origin == "restore") leader = "main"
    lastFollow = ref to progress
    ProtectedViewLifecycle.noteRef(instanceId, ref)
    send("FOLLOW", JSONObject().put("ref", ref).put("fraction", progress).put("origin", origin))
    return ref in preparedRefs
  }

  fun setAppOccluded(occluded: Boolean) {
    send("SET_APP_OCCLUDED", JSONObject().put("occluded", occluded))
    if (!occluded) {
      // On becoming visible again, the last display settings are reapplied before the page is
      // asked to realign.
      if (lastDisplay.length() > 0) send("SET_DISPLAY", lastDisplay)
      send("REALIGN", JSONObject().put("origin", "resize"))
    }
  }

  fun clear() {
    preparedRefs = emptyList()
    lastFollow = null
    // Local state is reset even after destroy, but the empty source-pane content is sent only to a
    // live view.
    if (destroyed) return
    send("SET_CONTENT", JSONObject().put("pane", "source").put("segments", JSONArray()).put("refs", JSONArray()).put("availableRefs", JSONArray()))
  }

  private fun displayPayload(): JSONObject = JSONObject()
    .put("fontFamily", options.fontFamily)
    .put("fontSize", options.fontSize)
    .put("lineHeight", options.lineHeight)
    .put("theme", options.theme)
    .put("nikud", options.nikud)
    .put("paragraphSpacing", options.paragraphSpacing)
    .put("direction", "rtl")
    .apply {
      // Palette and whiteness are included only when set, so the page keeps its own defaults
      // otherwise.
      if (options.palette.isNotEmpty()) put("palette", options.palette)
      if (options.whiteness > 0) put("whiteness", options.whiteness)
    }

  private fun send(type: String, payload: JSONObject) {
    if (destroyed) return
    // The stale-instance check and all logging run only in debuggable builds.
    val trace = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (trace && !MessageBroker.isLiveInstance(instanceId)) {
      Log.d("ProtectedText", "broker refused stale instanceId=$instanceId type=$type")
      return
    }
    // Types unknown to the broker are dropped before queueing, so they never reach the page.
    if (type !in MessageBroker.mainToProtected) {
      if (trace) Log.d("ProtectedText", "broker refused unknown outbound type=$type")
      return
    }
    if (!shellReady) {
      pendingByType[type] = payload
      return
    }
    sequence += 1
    val message = JSONObject()
      .put("protocolVersion", MessageBroker.PROTOCOL_VERSION)
      .put("viewId", viewId)
      .put("type", type)
      .put("sequence", sequence)
      .put("origin", if (leader == "main") "sync" else "native")
      .put("payload", payload)
    if (trace) {
      Log.d("ProtectedText", "broker → type=$type seq=$sequence viewId=$viewId origin=${message.optString("origin")} ref=${payload.optString("ref")}")
    }
    // JSONObject.quote turns the serialized message into a JavaScript string literal, which
    // JSON.parse decodes in the page. The call does nothing if the page has not defined
    // window.__ptReceive.
    webView.post { webView.evaluateJavascript("window.__ptReceive && window.__ptReceive(JSON.parse(${JSONObject.quote(message.toString())}))", null) }
  }

  private fun attachPort() {
    incomingPort?.close()
    // Port 0 stays here for receiving, and port 1 is transferred to the page in postWebMessage.
    val ports = webView.createWebMessageChannel()
    incomingPort = ports[0]
    ports[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
      override fun onMessage(port: WebMessagePort, message: WebMessage) {
        if (destroyed) return
        val data = message.data ?: return
        val raw = try { JSONObject(data) } catch (_: Exception) { return }
        val trace = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (trace && !MessageBroker.isLiveInstance(instanceId)) {
          Log.d("ProtectedText", "broker rejected stale instanceId=$instanceId inbound")
          return
        }
        val incoming = MessageBroker.parseProtected(raw)
        if (incoming == null) {
          if (trace) Log.d("ProtectedText", "broker rejected type=${raw.optString("type")}")
          return
        }
        if (trace) {
          Log.d("ProtectedText", "broker ← type=${incoming.type} seq=${raw.optInt("sequence")} viewId=${raw.optString("viewId")} origin=${incoming.origin} ref=${incoming.payload.optString("ref")}")
        }
        // The callback need not run on the main thread, so handling is posted to the main looper
        // before any view state or listener is touched.
        mainHandler.post { handle(incoming) }
      }
    })
    webView.postWebMessage(WebMessage("", arrayOf(ports[1])), Uri.parse("ptasset://local/protected-reader.html"))
  }

  private fun handle(incoming: MessageBroker.Incoming) {
    when (incoming.type) {
      "READY" -> flushPending()
      "LAYOUT_READY" -> Unit
      "POSITION_CHANGED" -> {
        // Reports are ignored when they echo a sync or while the native side leads. For example,
        // after follow(ref, 0.4) they stay muted until the page sends USER_SCROLL_START.
        if (incoming.origin == "sync" || leader == "main") return
        val ref = incoming.payload.optString("ref")
        val fraction = incoming.payload.optDouble("fraction", 0.0)
        lastFollow = ref to fraction
        onPositionChanged?.invoke(ref, fraction)
      }
      "REQUEST_FONT_NUDGE" -> onFontNudge?.invoke(if (incoming.payload.optDouble("direction", 1.0) < 0) -1 else 1)
      "USER_SCROLL_START" -> { leader = "protected"; onUserScrollStart?.invoke() }
      "USER_SCROLL_END" -> onUserScrollEnd?.invoke()
      "CONTENT_SIZE_CHANGED" -> Unit
      "ERROR" -> Unit
    }
  }

  private fun flushPending() {
    // Runs once per view. A later READY, such as one after a reload, finds shellReady already true
    // and flushes nothing.
    if (shellReady) return
    shellReady = true
    val order = listOf("SET_CONTENT", "SET_DISPLAY", "PREPARE", "RESTORE_POSITION", "FOLLOW", "SET_ACTIVE", "SET_APP_OCCLUDED", "SET_VIEWPORT_STATE", "REALIGN")
    val queued = pendingByType.toMap()
    pendingByType.clear()
    val ordered = LinkedHashSet<String>()
    // Known types go first in the listed order, then any other queued types in queue order. For
    // example, a queue of FOLLOW then SET_DISPLAY sends SET_DISPLAY first. The set skips types
    // that appear in both lists.
    for (type in order + queued.keys) {
      if (type in ordered) continue
      val payload = queued[type] ?: continue
      ordered.add(type)
      // With shellReady now true, each payload is sent straight away instead of being queued
      // again.
      send(type, payload)
    }
  }

  private fun serve(path: String): WebResourceResponse {
    // The extension is checked before the path, so an unknown extension gets 403 even for an
    // allowed name.
    val mime = when {
      path.endsWith(".html") -> "text/html"
      path.endsWith(".css") -> "text/css"
      path.endsWith(".js") -> "application/javascript"
      path.endsWith(".ttf") -> "font/ttf"
      else -> return deny()
    }
    val allowed = setOf("protected-reader.html", "protected-reader.css", "protected-reader-controller.js",
      "reader/reader.css", "reader/reader-protocol.js", "reader/reader-settings.js",
      "reader/reader-capabilities.js", "reader/reader-features.js", "reader/reader-log.js",
      "reader/reader-html.js", "reader/reader-footnotes.js",
      "reader/reader-sync.js", "reader/reader-breadcrumbs.js", "reader/reader-runtime.js")
    // Any path under fonts/ with an accepted extension is tried in three asset locations, and the
    // first one that opens wins.
    return if (path.startsWith("fonts/")) {
      listOf("public/$path", path, "www/$path").firstNotNullOfOrNull {
        try { WebResourceResponse(mime, "utf-8", context.assets.open(it)) } catch (_: Exception) { null }
      } ?: deny()
    } else if (path in allowed) {
      // Allow-listed files are looked up at the asset root first, then under public/.
      listOf(path, "public/$path").firstNotNullOfOrNull {
        try { WebResourceResponse(mime, "utf-8", context.assets.open(it)) } catch (_: Exception) { null }
      } ?: deny()
    } else deny()
  }

  /**
   * Empty-bodied 403 used for every refused request.
   */
  private fun deny(): WebResourceResponse = WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))

  companion object {
    // Substrings are checked in order, so a viewId containing both ":source" and ":commentary" is
    // "source". With no marker in viewId, a workId containing "nusach" gives "source" and anything
    // else gives "commentary".
    fun paneKind(viewId: String, workId: String): String = when {
      viewId.contains(":source") -> "source"
      viewId.contains(":commentary") -> "commentary"
      viewId.contains(":block") -> "block"
      workId.contains("nusach") -> "source"
      else -> "commentary"
    }
  }
}
