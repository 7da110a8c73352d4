package org.evnevio.protectedtext

/**
 * Matches a requested ref against a package's index keys (`<work> <chapter>:<section>`).
 */
object PlaceRef {
    private val rangePattern = Regex("^(.+\\s\\d+):(\\d+)-(\\d+)$")

    /**
     * The index keys covering [matching], in manifest order: the exact key when the index holds
     * it; else every key of a chapter ref (`Work 3` covers `Work 3:1`, `Work 3:2`, ...) or of a
     * section range (`Work 3:2-4` covers `Work 3:2` to `Work 3:4`); else nothing.
     */
    fun indexKeys(order: List<String>, matching: String): List<String> {
        if (matching in order) return listOf(matching)
        val range = rangePattern.matchEntire(matching)
        if (range != null) {
            val chapter = range.groupValues[1]
            val first = range.groupValues[2].toIntOrNull() ?: return emptyList()
            val last = range.groupValues[3].toIntOrNull() ?: return emptyList()
            return order.filter { key -> sectionOf(key, chapter)?.let { it in first..last } == true }
        }
        return order.filter { key -> sectionOf(key, matching) != null }
    }

    /** The section number of [key] when it lies in [chapter], else null. */
    private fun sectionOf(key: String, chapter: String): Int? =
        if (key.startsWith("$chapter:")) key.substring(chapter.length + 1).toIntOrNull() else null
}
