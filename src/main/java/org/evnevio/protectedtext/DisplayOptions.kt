package org.evnevio.protectedtext

import org.json.JSONObject

/**
 * The resolved display config for the reader/editor. Every field has a
 * default, so a missing blob simply yields the defaults.
 */
data class DisplayOptions(
    val fontFamily: String = "vilna",
    val fontSize: Float = 19f,
    val lineHeight: Float = 0f,
    val theme: String = "light",
    val nikud: String = "full",
    val paragraphSpacing: Float = 10f,
    val padding: Padding = Padding(),
    /** Per-role style object, keyed by role, read from `roles` */
    val roleOverrides: Map<String, JSONObject> = emptyMap(),
    val chrome: String = "",
    /** role key → name/descriptor map, read from `labels` */
    val labels: Map<String, Map<String, String>> = emptyMap(),
    /** Background palette family */
    val palette: String = "parchment",
    /** Background whiteness */
    val whiteness: Double = 100.0,
    /** Ink color hex, read from `ink` */
    val inkHex: String = "",
    val leaf: Boolean = false,
) {
    /**
     * Only the exact string "dark" counts as dark; any other theme value, including "Dark", reads
     * as light.
     */
    val isDark: Boolean get() = theme == "dark"

    data class Padding(val top: Float = 12f, val right: Float = 14f,
                       val bottom: Float = 24f, val left: Float = 14f)

    companion object {
        /** Merge a stored `settings.display` blob over the base. Missing keys
         *  keep the base values; a present `padding`, `roles` or `labels`
         *  object replaces the base one whole, and missing padding sides fall
         *  back to the Padding defaults. */
        fun from(json: JSONObject?, base: DisplayOptions = DisplayOptions()): DisplayOptions {
            // A null blob returns the base itself, so callers can layer several blobs by passing
            // each result as the next base.
            if (json == null) return base
            // Each of these three is null when the key is absent or not an object, and the base
            // value is kept in that case.
            val p = json.optJSONObject("padding")
            val roles = json.optJSONObject("roles")
            val labels = json.optJSONObject("labels")
            // Entries of roles or labels that are not objects are dropped, so a present but
            // all-invalid object yields an empty map instead of the base.
            return base.copy(
                fontFamily = json.optString("fontFamily", base.fontFamily),
                fontSize = json.optDouble("fontSize", base.fontSize.toDouble()).toFloat(),
                lineHeight = json.optDouble("lineHeight", base.lineHeight.toDouble()).toFloat(),
                theme = json.optString("theme", base.theme),
                nikud = json.optString("nikud", base.nikud),
                paragraphSpacing = json.optDouble(
                    "paragraphSpacing", base.paragraphSpacing.toDouble()).toFloat(),
                padding = p?.let {
                    // Missing sides fall back to the Padding defaults, not to base.padding, so a
                    // partial padding object can undo a side the base had changed.
                    Padding(it.optDouble("top", 12.0).toFloat(),
                            it.optDouble("right", 14.0).toFloat(),
                            it.optDouble("bottom", 24.0).toFloat(),
                            it.optDouble("left", 14.0).toFloat())
                } ?: base.padding,
                roleOverrides = roles?.keys()?.asSequence()
                    ?.mapNotNull { k -> roles.optJSONObject(k)?.let { k to it } }
                    ?.toMap() ?: base.roleOverrides,
                chrome = json.optString("chrome", base.chrome),
                labels = labels?.keys()?.asSequence()?.mapNotNull { k ->
                    labels.optJSONObject(k)?.let { obj ->
                        k to obj.keys().asSequence()
                            .associateWith { f -> obj.optString(f) }
                    }
                }?.toMap() ?: base.labels,
                palette = json.optString("palette", base.palette),
                whiteness = json.optDouble("whiteness", base.whiteness),
                inkHex = json.optString("ink", base.inkHex),
                leaf = json.optBoolean("leaf", base.leaf),
            )
        }
    }
}
