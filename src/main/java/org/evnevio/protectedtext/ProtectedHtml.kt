package org.evnevio.protectedtext

import org.json.JSONArray
import org.json.JSONObject

/** Builds the HTML payloads that ProtectedWebView sends to its isolated page. */
object ProtectedHtml {
    /**
     * The SET_CONTENT payload: one segment per section with its ref and its drawable blocks as
     * HTML (a paragraph per block, a span per run classed by the run's role, text escaped).
     */
    fun contentPayload(sections: List<Pair<String, Section>>, options: DisplayOptions): JSONObject {
        val segments = JSONArray()
        for ((ref, section) in sections) {
            val html = StringBuilder()
            for (block in section.drawableBlocks()) {
                html.append("<p>")
                for (run in block.runs) {
                    val text = if (options.nikud == "none") SemanticRenderer.stripNikud(run.text) else run.text
                    html.append("<span class=\"").append(escape(run.role)).append("\">")
                        .append(escape(text)).append("</span>")
                }
                html.append("</p>")
            }
            segments.put(JSONObject().put("ref", ref).put("html", html.toString()))
        }
        val refs = sections.map { it.first }.distinct()
        return JSONObject()
            .put("pane", "source")
            .put("segments", segments)
            .put("refs", JSONArray(refs))
            .put("availableRefs", JSONArray(refs))
    }

    private fun escape(text: String): String = buildString {
        for (c in text) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }
}
