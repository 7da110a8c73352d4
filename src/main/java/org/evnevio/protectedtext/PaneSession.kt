package org.evnevio.protectedtext

/**
 * Boot-session tokens (`s-<timestamp>-...`): the timestamp orders sessions.
 * Pure functions.
 */
object PaneSession {
    /** The timestamp carried by a token, or null if garbled. */
    fun timestamp(session: String): Long? {
        // With limit 3, "s-1700-x-y" splits into ["s", "1700", "x-y"], giving a timestamp of 1700.
        val parts = session.split("-", limit = 3)
        if (parts.size < 2 || parts[0] != "s") return null
        return parts[1].toLongOrNull()
    }

    /** An empty current accepts any incoming; otherwise incoming must match it. */
    fun isStale(incoming: String?, current: String?): Boolean {
        val inc = incoming ?: ""
        val cur = current ?: ""
        if (inc.isEmpty()) return cur.isNotEmpty()
        if (cur.isEmpty()) return false
        return inc != cur
    }

    /**
     * Adopt rule:
     * - empty current accepts anything
     * - empty incoming is rejected once we hold a session
     * - same token is a harmless retry
     * - a larger timestamp adopts
     * - an equal timestamp on a different token is rejected
     * - a smaller (or unparseable) timestamp is rejected
     */
    fun shouldAdopt(incoming: String?, current: String?): Boolean {
        val inc = incoming ?: ""
        val cur = current ?: ""
        if (inc.isEmpty()) return cur.isEmpty()
        if (cur.isEmpty()) return true
        if (cur == inc) return true
        val incTs = timestamp(inc) ?: return false
        val curTs = timestamp(cur) ?: return false
        // Because identical tokens returned earlier, an equal timestamp here always means a
        // different token and yields false.
        return if (incTs != curTs) incTs > curTs else inc == cur
    }
}
