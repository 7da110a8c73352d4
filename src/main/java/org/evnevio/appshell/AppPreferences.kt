/*
 * Holds the user's display settings as they pass between native code and the web layer. toJSObject
 * writes every field under a key of the same name. from reads those keys back, replacing anything
 * it does not recognise with a default.
 */
package org.evnevio.appshell

import com.getcapacitor.JSObject

data class AppPreferences(
    var revision: Int = 0,
    var appearance: String = "light",
    var theme: String = "parchment",
    var textBrightness: Int = 100,
    var pinchZoom: Boolean = false,
    var autoHideHeader: Boolean = true,
    var chabadClasses: Boolean = false,
    var pinMyPlace: Boolean = false,
) {
    fun toJSObject(): JSObject =
        JSObject().apply {
            put("revision", revision)
            put("appearance", appearance)
            put("theme", theme)
            put("textBrightness", textBrightness)
            put("pinchZoom", pinchZoom)
            put("autoHideHeader", autoHideHeader)
            put("chabadClasses", chabadClasses)
            put("pinMyPlace", pinMyPlace)
        }

    companion object {
        /**
         * These sets are the only values from() accepts for appearance and theme; any other string
         * falls back to "light" or "parchment".
         */
        private val appearances = setOf("light", "dark", "system")
        private val themes = setOf("parchment", "sky", "coral", "sage", "lavender", "rose")
        /**
         * from(null) returns this shared instance, which holds the constructor defaults.
         */
        val EMPTY = AppPreferences()

        /**
         * Missing keys take the same defaults as the constructor. Brightness is clamped to
         * 10..100, so 150 becomes 100 and 3 becomes 10; an appearance of "sepia" becomes "light".
         */
        fun from(obj: JSObject?): AppPreferences {
            if (obj == null) return EMPTY
            return AppPreferences(
                revision = obj.optInt("revision", 0),
                appearance = obj.optString("appearance", "light").takeIf { it in appearances } ?: "light",
                theme = obj.optString("theme", "parchment").takeIf { it in themes } ?: "parchment",
                textBrightness = obj.optInt("textBrightness", 100).coerceIn(10, 100),
                pinchZoom = obj.optBoolean("pinchZoom", false),
                autoHideHeader = obj.optBoolean("autoHideHeader", true),
                chabadClasses = obj.optBoolean("chabadClasses", false),
                pinMyPlace = obj.optBoolean("pinMyPlace", false),
            )
        }
    }
}
