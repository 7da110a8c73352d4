package org.evnevio.protectedtext

/**
 * Pane-owned state holder for session and composition tokens. Every call
 * returns a canonical result name.
 */
class PaneOwnership {
    var session: String? = null
        private set
    var compositionId: String? = null
        private set
    var desiredViewIds: Set<String> = emptySet()
        private set
    var reconciled: Boolean = false
        private set

    /**
     * Boot handshake: a session that should be adopted supersedes cached
     * state and the generation resets; any other one is rejected.
     */
    fun adoptSession(incoming: String?): String {
        // Accepting a session clears the composition, the desired views and the reconciled flag,
        // so mutations are refused until a fresh reconcile.
        if (!PaneSession.shouldAdopt(incoming, session)) return STALE_SESSION
        session = incoming
        compositionId = null
        desiredViewIds = emptySet()
        reconciled = false
        return OK
    }

    /**
     * Composition reconcile handler. A differing session replaces the held
     * one only if it should be adopted; the composition is then adopted by
     * the composition-token rule, together with the desired view ids.
     */
    fun reconcile(incomingSession: String?, incomingComposition: String?, desired: List<String>): String {
        // A newer session arriving with a reconcile replaces the old one and drops its
        // composition; desiredViewIds is overwritten below only if the composition is then
        // adopted.
        if (PaneSession.isStale(incomingSession, session)) {
            if (!PaneSession.shouldAdopt(incomingSession, session)) return STALE_SESSION
            session = incomingSession
            compositionId = null
            reconciled = false
        } else if (session.isNullOrEmpty()) {
            session = incomingSession
        }
        // This re-check rejects an empty incoming session once one is held, which the branches
        // above let through.
        if (PaneSession.isStale(incomingSession, session)) return STALE_SESSION
        if (!PaneCompositionToken.shouldAdopt(incomingComposition, compositionId)) {
            return STALE_COMPOSITION
        }
        compositionId = incomingComposition
        desiredViewIds = desired.toSet()
        reconciled = true
        return OK
    }

    /**
     * A pane mutation is admitted only when its packet session is current,
     * its composition matches the held one, the pane has reconciled at least
     * once, and the view id is addressable under the current composition.
     * Returns null when admitted, or the rejection stage name.
     */
    fun rejectMutation(incomingSession: String?, incomingComposition: String?, viewId: String?): String? {
        if (PaneSession.isStale(incomingSession, session)) return STALE_SESSION
        if (PaneCompositionToken.isStale(incomingComposition, compositionId)) return STALE_COMPOSITION
        // Even matching tokens are refused before the first successful reconcile.
        if (!reconciled) return STALE_COMPOSITION
        // A null view id skips the addressability check.
        if (viewId != null && viewId !in desiredViewIds) return STALE_COMPOSITION
        return null
    }

    /** Session-only check for host-owned messages. */
    fun rejectSessionOnly(incomingSession: String?): String? {
        if (PaneSession.isStale(incomingSession, session)) return STALE_SESSION
        return null
    }

    /** Existing view ids that are not among the desired ones. */
    fun viewIdsToRemove(existing: Collection<String>): List<String> =
        existing.filterNot { it in desiredViewIds }

    companion object {
        const val STALE_SESSION = "staleSession"
        const val STALE_COMPOSITION = "staleComposition"
        const val OK = "ok"
    }
}
