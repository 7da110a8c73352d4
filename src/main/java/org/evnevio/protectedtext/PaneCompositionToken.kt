package org.evnevio.protectedtext

/**
 * Composition-generation tokens (`c-<seq>`): the sequence orders
 * generations. Pure functions.
 */
object PaneCompositionToken {
    fun sequence(id: String): Int? {
        // With limit 2, "c-12" splits into ["c", "12"] and gives 12; "c-1-2" gives a tail of
        // "1-2", which does not parse, so it yields null.
        val parts = id.split("-", limit = 2)
        if (parts.size != 2 || parts[0] != "c") return null
        return parts[1].toIntOrNull()
    }

    fun isStale(incoming: String?, current: String?): Boolean {
        val inc = incoming ?: ""
        val cur = current ?: ""
        // This has the same shape as the session rule: an empty current accepts anything, and
        // otherwise the tokens must be identical.
        if (inc.isEmpty()) return cur.isNotEmpty()
        if (cur.isEmpty()) return false
        return inc != cur
    }

    /**
     * Adopt rule:
     * - empty current accepts anything
     * - empty incoming is rejected once we hold a generation
     * - same token is a harmless retry
     * - else adopt only a STRICTLY larger sequence
     */
    fun shouldAdopt(incoming: String?, current: String?): Boolean {
        val inc = incoming ?: ""
        val cur = current ?: ""
        if (inc.isEmpty()) return cur.isEmpty()
        if (cur.isEmpty()) return true
        if (cur == inc) return true
        // Once a generation is held, an unparseable token on either side is never adopted.
        val incSeq = sequence(inc) ?: return false
        val curSeq = sequence(cur) ?: return false
        return incSeq > curSeq
    }
}
