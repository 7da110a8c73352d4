/*
 * Debug-only logging: attach enables tracing only for debuggable apps, and until it is called,
 * event and log write nothing to the "AppShell" tag.
 */
package org.evnevio.appshell

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.util.Log

object AppShellTrace {
    @JvmStatic
    var enabled = false
        private set

    fun attach(activity: Activity) {
        enabled = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    fun event(name: String) {
        log(name)
    }

    fun log(name: String, fields: Map<String, Any?> = emptyMap()) {
        if (!enabled) return
        val suffix = fields.entries.joinToString(" ") { (k, v) -> "$k=$v" }
        Log.d("AppShell", "$name $suffix")
    }
}
