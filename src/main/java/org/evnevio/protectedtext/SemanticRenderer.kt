package org.evnevio.protectedtext

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.StyleSpan
import android.text.style.SuperscriptSpan
import android.util.Log
import android.util.TypedValue
import android.view.View

/**
 * The shared typographic layer for Protected Text apps: turns a section's
 * semantic runs into styled text. Each role decides size, colour, weight and
 * slant; per-role overrides in [DisplayOptions] take precedence. Roles without
 * a rule render plain and full-size.
 */
object SemanticRenderer {
    // ── Role tables ──────────────────────────────────────────────────────────
    fun scale(role: String, options: DisplayOptions): Float {
        fun def(): Float = when (role) {
            "sefer-header" -> 1.20f
            "treatise-header" -> 1.10f
            "perek-header" -> 0.90f
            "footnote-marker" -> 0.70f
            "note" -> 0.85f
            "footnote" -> 0.85f
            "seif-num" -> 0.72f
            "small" -> 0.85f
            else -> 1.0f
        }
        // "halacha-head" gets a fixed 12.5 regardless of fontSize, so changing the base font size
        // never resizes it. Other roles scale, e.g. fontSize 20 with "note" gives 17.
        val base = if (role == "halacha-head") 12.5f else options.fontSize * def()
        val over = options.roleOverrides[role]
        // An override's fontSize is absolute, not a multiplier, and replaces even the halacha-head
        // constant. An override object without "fontSize" keeps the computed base.
        return if (over?.has("fontSize") == true) over.optDouble("fontSize").toFloat() else base
    }

    fun isBold(role: String, options: DisplayOptions): Boolean {
        val def = role == "heading" || role == "subheading" || role == "footnote-marker" ||
            role == "sefer-header" || role == "treatise-header" || role == "perek-header" ||
            role == "halacha-head" || role == "header" || role == "lead-in" ||
            role == "colophon" || role == "mitzvah" || role == "emphasis" || role == "emphasis-italic"
        val over = options.roleOverrides[role]
        return if (over?.has("bold") == true) over.optBoolean("bold") else def
    }

    /** Italic only for the `italic` and `emphasis-italic` roles, unless overridden. */
    fun isItalic(role: String, options: DisplayOptions): Boolean {
        val def = role == "italic" || role == "emphasis-italic"
        val over = options.roleOverrides[role]
        return if (over?.has("italic") == true) over.optBoolean("italic") else def
    }

    // ── Palette ──────────────────────────────────────────────────────────────
    private fun ink(options: DisplayOptions): Int {
        // An unparseable inkHex silently falls back to the theme default rather than failing the
        // render.
        if (options.inkHex.isNotEmpty()) {
            try {
                return Color.parseColor(options.inkHex)
            } catch (ignored: Exception) {
            }
        }
        return if (options.isDark) Color.rgb(236, 226, 204) else Color.rgb(43, 33, 24)
    }

    private fun gold(options: DisplayOptions): Int =
        if (options.isDark) Color.rgb(201, 168, 95) else Color.rgb(154, 123, 63)

    private fun frame(options: DisplayOptions): Int =
        if (options.isDark) Color.rgb(15, 13, 9) else Color.WHITE

    /** Header roles take gold; subordinate roles take faded ink. */
    fun color(role: String, options: DisplayOptions): Int = when (role) {
        "sefer-header", "treatise-header", "footnote-marker" -> gold(options)
        "perek-header" -> ink(options).withAlpha(178)
        "note", "footnote" -> ink(options).withAlpha(204)
        "halacha-head", "seif-num" -> ink(options).withAlpha(140)
        else -> ink(options)
    }

    /**
     * In "leaf" mode the background is transparent so the host surface shows through.
     */
    fun background(options: DisplayOptions): Int =
        if (options.leaf) Color.TRANSPARENT else frame(options)

    fun line(options: DisplayOptions): Int =
        if (options.isDark) Color.rgb(58, 48, 36) else Color.rgb(205, 189, 154)

    private fun Int.withAlpha(alpha: Int): Int =
        Color.argb(alpha, Color.red(this), Color.green(this), Color.blue(this))

    /** The footnote box: frame fill, line-coloured border, padding scaled to the footnote size. */
    fun footnoteBoxSpan(context: Context, options: DisplayOptions): FootnoteBoxSpan {
        // The border and inner padding scale with the footnote size; the outer 6dp margin does
        // not.
        val s = scale("footnote", options)
        return FootnoteBoxSpan(
            frame(options),
            line(options),
            dp(context, 6f),
            dp(context, 0.4f * s),
            dp(context, 0.65f * s)
        )
    }

    // ── API ──────────────────────────────────────────────────────────────────
    /** Line spacing as a multiplier; a non-positive line height falls back to 1.0. */
    fun lineSpacingMultiplier(options: DisplayOptions): Float =
        if (options.lineHeight > 0f) options.lineHeight else 1.0f

    /** Font family → bundled asset path; an empty path means the system font. */
    private val files = mapOf(
        "vilna" to "public/fonts/PFTVilna_v3.ttf",
        "rashi" to "public/fonts/PFTRashi.ttf",
        "heilig" to "public/fonts/OT Heilig.ttf",
        "hadasah" to "public/fonts/OT_HadasahVF.ttf",
        "system" to ""
    )
    /**
     * Keyed by asset path. A failed load caches null, so a missing font is logged only once and
     * never retried.
     */
    private val typefaceCache = LinkedHashMap<String, Typeface?>()

    fun typeface(context: Context, options: DisplayOptions): Typeface? {
        // An unknown family and "system" both return null, which callers treat as the system font.
        val file = files[options.fontFamily] ?: return null
        if (file.isEmpty()) return null
        return typefaceCache.getOrPut(file) {
            try {
                Typeface.createFromAsset(context.assets, file)
            } catch (e: Exception) {
                Log.w("ProtectedText", "font asset not found: $file")
                null
            }
        }
    }

    /**
     * Build the styled [CharSequence] for a section from its roles.
     *
     * FOOTNOTE EXPANSION:
     *   - Markers are numbered in document order: "fn-1", "fn-2", ... or
     *     "<idNamespace>#1", ... when a namespace is given
     *   - When [onFootnoteTap] is set, each marker gets a clickable span that
     *     invokes it with the marker's id
     *   - A footnote renders INLINE, under its own marker, only when its id is
     *     in [expandedFootnoteIds]
     */
    fun spanned(
        context: Context,
        section: Section,
        options: DisplayOptions,
        expandedFootnoteIds: Set<String> = emptySet(),
        idNamespace: String = "",
        onFootnoteTap: ((String) -> Unit)? = null
    ): CharSequence {
        val out = SpannableStringBuilder()
        // Blocks come from drawableBlocks, not directly from the section's raw blocks.
        val blocks = section.drawableBlocks()
        var markerOrdinal = 0

        /** Emit one non-marker run, styled. */
        fun emit(text: String, role: String) {
            // Stripping happens before the emptiness check, so a run made only of points is
            // dropped rather than producing empty spans.
            val t = if (options.nikud == "none") stripNikud(text) else text
            if (role == "footnote" || t.isEmpty()) {
                return // footnote bodies only appear under an expanded marker
            } else {
                appendStyled(context, out, t, role, options)
            }
        }

        blocks.forEachIndexed { bi, block ->
            val runs = block.runs
            var i = 0
            while (i < runs.size) {
                val run = runs[i]
                // Only "note" and "footnote-marker" start a footnote pair. A "footnote" run
                // reached here on its own is dropped by emit.
                if (run.role != "footnote-marker" && run.role != "note") {
                    emit(run.text, run.role)
                    i += 1
                    continue
                }
                // note = "*" marker carrying its own text; footnote-marker + following footnote = pair
                val markerText: String
                var footText = ""
                if (run.role == "note") {
                    markerText = "*"
                    footText = if (options.nikud == "none") stripNikud(run.text) else run.text
                    i += 1
                } else {
                    markerText = if (options.nikud == "none") stripNikud(run.text) else run.text
                    val next = runs.getOrNull(i + 1)
                    // A marker takes the next run as its body only when that run is a "footnote".
                    // Otherwise the marker stands alone and the next run is handled on the
                    // following loop pass.
                    if (next != null && next.role == "footnote") {
                        footText = if (options.nikud == "none") stripNikud(next.text) else next.text
                        i += 2
                    } else {
                        i += 1
                    }
                }
                // An empty marker (for instance, one made entirely of nikud that was stripped) is
                // skipped before numbering, so it uses up no ordinal and later ids stay dense.
                if (markerText.isEmpty()) continue
                markerOrdinal += 1
                // Ids depend only on marker order within this call. Adding or removing a marker
                // renumbers every later id, which changes which entries in expandedFootnoteIds
                // match.
                val nid: String = if (idNamespace.isEmpty()) "fn-$markerOrdinal"
                else "$idNamespace#$markerOrdinal"
                val start = out.length
                appendStyled(context, out, markerText, "footnote-marker", options, superscript = true)
                val end = out.length
                // Tap area covers the visible marker.
                if (onFootnoteTap != null) {
                    out.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) = onFootnoteTap(nid)
                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = false
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // An expanded id whose marker has no body text adds nothing. The body sits on its
                // own line between the marker and the following text.
                if (expandedFootnoteIds.contains(nid) && footText.isNotEmpty()) {
                    out.append("\n")
                    appendStyled(context, out, footText, "footnote", options)
                    out.append("\n")
                }
            }
            // Blocks are joined by one newline, with none after the last block, so the result
            // never ends with a separator newline.
            if (bi < blocks.size - 1) out.append("\n")
        }
        return out
    }

    private fun appendStyled(
        context: Context,
        out: SpannableStringBuilder,
        text: String,
        role: String,
        options: DisplayOptions,
        superscript: Boolean = false
    ) {
        val start = out.length
        out.append(text)
        val end = out.length
        // Role scale values are treated as dp, so a 17 from scale() becomes 17dp of pixels here,
        // truncated to whole pixels.
        out.setSpan(AbsoluteSizeSpan(dp(context, scale(role, options)).toInt()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        out.setSpan(ForegroundColorSpan(color(role, options)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (superscript) out.setSpan(SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The "note" role only reaches this point as a marker's styled body text. Its box uses the
        // footnote size, not the note size.
        if (role == "footnote" || role == "note") {
            val box = footnoteBoxSpan(context, options)
            out.setSpan(box, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Coerced to at least 1 so a very small padding still gives a visible indent.
            val ind = box.padXPx.toInt().coerceAtLeast(1)
            out.setSpan(LeadingMarginSpan.Standard(ind, ind), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val style = when {
            isBold(role, options) && isItalic(role, options) -> Typeface.BOLD_ITALIC
            isBold(role, options) -> Typeface.BOLD
            isItalic(role, options) -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        if (style != Typeface.NORMAL) {
            out.setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Removes Hebrew points and cantillation marks (U+0591–U+05C7), keeping the punctuation in
     * that range: maqaf, paseq, sof pasuq and nun hafukha.
     */
    fun stripNikud(text: String): String =
        text.filter { it.code !in 0x0591..0x05C7 || it in "\u05BE\u05C0\u05C3\u05C6" }

    /** dp → px, so sizes travel across densities. */
    fun dp(context: Context, value: Float): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics
        )
}
