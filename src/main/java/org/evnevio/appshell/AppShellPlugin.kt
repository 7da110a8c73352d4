/*
 * Capacitor plugin "AppShell" that hands web calls to the shared AppShellCoordinator on the UI
 * thread. load and ready both register this plugin with the coordinator. They install the native
 * home only when the app's kavua_native_home bool resource is true. Each command method reads its
 * arguments on the calling thread, then makes the coordinator call and resolves the call inside
 * the same UI-thread block, so the web promise settles only after the coordinator has run. notify
 * and configuration changes carry events the other way, from native code to the web listeners and
 * the coordinator.
 */
package org.evnevio.appshell

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "AppShell")
class AppShellPlugin : Plugin() {

    override fun load() {
        // Without an AppCompatActivity, load does nothing, and registration waits until ready is
        // called.
        val activity = activity as? AppCompatActivity ?: return
        // The plugin reference is set at once, while the install attempt is posted to the UI
        // thread.
        AppShellCoordinator.shared.plugin = this
        activity.runOnUiThread {
            if (nativeHomeEnabled()) {
                AppShellCoordinator.shared.install(activity, bridge)
            }
        }
    }

    private fun nativeShellVersion(): Int {
        val ctx = activity ?: return 1
        // getIdentifier looks the resource up by name at runtime and returns 0 when the app
        // defines none. A missing resource therefore yields version 1 instead of throwing.
        val id = ctx.resources.getIdentifier("kavua_native_shell", "integer", ctx.packageName)
        return if (id != 0) ctx.resources.getInteger(id) else 1
    }

    private fun nativeHomeEnabled(): Boolean {
        val ctx = activity ?: return false
        // Same lookup as nativeShellVersion; a missing kavua_native_home resource means the native
        // home stays off.
        val id = ctx.resources.getIdentifier("kavua_native_home", "bool", ctx.packageName)
        return if (id != 0) ctx.resources.getBoolean(id) else false
    }

    private fun readyPayload(ok: Boolean): JSObject =
        JSObject()
            .put("ok", ok)
            .put("platform", "android")
            .put("nativeShell", nativeShellVersion())

    /**
     * Copies the entries into a JSObject (nested JSObject values are put as-is)
     * and sends them to the web listeners for [event].
     */
    fun notify(event: String, data: Map<String, Any?>) {
        val obj = JSObject()
        data.forEach { (k, v) -> obj.put(k, v) }
        notifyListeners(event, obj)
        AppShellTrace.event(event)
    }

    /**
     * Repeats the registration and install attempt from load, then reports coordinator.installed
     * as "ok". Without an AppCompatActivity it answers ok=false at once.
     */
    @PluginMethod
    fun ready(call: PluginCall) {
        val activity = activity as? AppCompatActivity
        if (activity != null) {
            activity.runOnUiThread {
                AppShellCoordinator.shared.plugin = this
                if (nativeHomeEnabled()) {
                    AppShellCoordinator.shared.install(activity, bridge)
                }
                // Resolving inside the UI block means installed is read after the install attempt
                // above has run.
                call.resolve(readyPayload(AppShellCoordinator.shared.installed))
            }
            return
        }
        call.resolve(readyPayload(false))
    }

    @PluginMethod
    fun setHomeModel(call: PluginCall) {
        // The model is parsed on the calling thread before the UI-thread post, so only the
        // coordinator update runs on the UI thread.
        val model = HomeModel.from(call.data)
        activity.runOnUiThread {
            AppShellCoordinator.shared.setHomeModel(model)
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun setPreferences(call: PluginCall) {
        val prefs = AppPreferences.from(call.data)
        activity.runOnUiThread {
            AppShellCoordinator.shared.setPreferences(prefs)
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun showHome(call: PluginCall) {
        activity.runOnUiThread {
            AppShellCoordinator.shared.showHome(animated = true)
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun showReader(call: PluginCall) {
        // A call without studyId passes an empty string to the coordinator.
        val studyId = call.getString("studyId") ?: ""
        activity.runOnUiThread {
            AppShellCoordinator.shared.showReader(studyId, animated = true)
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun showConfigOverlay(call: PluginCall) {
        activity.runOnUiThread {
            AppShellCoordinator.shared.showConfigOverlay()
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun hideConfigOverlay(call: PluginCall) {
        activity.runOnUiThread {
            AppShellCoordinator.shared.hideConfigOverlay()
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun showEditor(call: PluginCall) {
        activity.runOnUiThread {
            AppShellCoordinator.shared.showEditor()
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun hideEditor(call: PluginCall) {
        activity.runOnUiThread {
            AppShellCoordinator.shared.hideEditor()
            call.resolve(JSObject().put("status", "ok"))
        }
    }

    @PluginMethod
    fun debugCommitBack(call: PluginCall) {
        activity.runOnUiThread {
            // The coordinator's false result becomes a rejection; the message says the action is
            // for debug builds only.
            val ok = AppShellCoordinator.shared.debugCommitBack()
            if (ok) {
                call.resolve(JSObject().put("status", "ok"))
            } else {
                call.reject("debugCommitBack is DEBUG-only")
            }
        }
    }

    /**
     * The base handling runs first, then the coordinator is told on the UI thread.
     */
    override fun handleOnConfigurationChanged(newConfig: Configuration) {
        super.handleOnConfigurationChanged(newConfig)
        activity.runOnUiThread { AppShellCoordinator.shared.onConfigurationChanged() }
    }
}
