package org.evnevio.kavua

import android.content.pm.ApplicationInfo
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.AndroidKeyStoreStandIn
import stubs.WebViewHost

/**
 * Starts MainActivity as Android does, with the host stand-ins from stubs/, and calls its plugins
 * through the app's Bridge as the web layer does. [apiBase] goes into the capacitor config's
 * plugins.ProtectedText.apiBase.
 */
class AppHarness(apiBase: String? = null, debuggable: Boolean = false) {
    /** One answer of a call: its data, or the message it was rejected with. */
    data class Reply(val data: JSObject?, val error: String?)

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    val bridge: Bridge
    private val recorder: Recorder
    private var nextCallback = 0

    init {
        AndroidKeyStoreStandIn.install()
        WebViewHost.install()
        if (debuggable) activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        if (apiBase != null) {
            val json = JSONObject(activity.assets.open("capacitor.config.json").bufferedReader().use { it.readText() })
            json.getJSONObject("plugins").getJSONObject("ProtectedText").put("apiBase", apiBase)
            @Suppress("DEPRECATION")
            val config = CapConfig(activity.assets, json)
            BridgeActivity::class.java.getDeclaredField("config").apply { isAccessible = true }.set(activity, config)
        }
        controller.setup()
        bridge = activity.bridge
        recorder = Recorder(bridge)
    }

    /** Sends a plugin call as Capacitor's message handler does; returns its callback id. */
    fun send(plugin: String, method: String, data: JSObject = JSObject()): String {
        val callbackId = "cb${nextCallback++}"
        bridge.callPluginMethod(plugin, method, PluginCall(recorder, plugin, callbackId, method, data))
        return callbackId
    }

    /** Calls [method] and waits for its first answer. */
    fun call(plugin: String, method: String, data: JSObject = JSObject()): Reply = await(send(plugin, method, data))

    /** Subscribes to [event] as the web layer does; returns the callback id its events arrive on. */
    fun listen(plugin: String, event: String): String {
        val id = send(plugin, "addListener", JSObject().put("eventName", event))
        idleUntil { true }
        return id
    }

    /** Every answer or event received so far on [callbackId]. */
    fun replies(callbackId: String): List<Reply> = recorder.replies[callbackId].orEmpty()

    /** Waits for answer number [count] on [callbackId]. */
    fun await(callbackId: String, count: Int = 1): Reply {
        idleUntil { replies(callbackId).size >= count }
        return replies(callbackId).getOrNull(count - 1) ?: throw AssertionError("no answer on $callbackId")
    }

    /** Runs the main looper (plugin work runs on Capacitor's thread and the plugins' workers) until [done]. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
        } while (System.currentTimeMillis() < end)
    }

    /** Lets [ms] of main-looper time pass (animations, delayed posts). */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private class Recorder(bridge: Bridge) : MessageHandler(bridge, bridge.webView, null) {
        val replies = ConcurrentHashMap<String, MutableList<Reply>>()

        override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
            val reply = if (errorResult != null) {
                Reply(null, JSObject(errorResult.toString()).getString("message"))
            } else {
                Reply(successResult?.let { JSObject(it.toString()) } ?: JSObject(), null)
            }
            replies.getOrPut(call.callbackId) { CopyOnWriteArrayList() }.add(reply)
            super.sendResponseMessage(call, successResult, errorResult)
        }
    }
}
