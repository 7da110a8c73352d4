package org.evnevio.protectedtext

import android.content.Context

/**
 * Keeps the app's bearer token on this device, stored through [Wrapping].
 */
object TokenStore {
    private const val PREFS = "protected.auth"
    private const val ENTRY = "bearer"

    /** Store (or replace) the token. */
    fun store(context: Context, token: String) {
        // The token is stored as UTF-8 bytes and load() decodes with the same charset, so the
        // round trip preserves non-ASCII text.
        Wrapping.put(context, PREFS, ENTRY, token.toByteArray(Charsets.UTF_8))
    }

    /** Load the token, or null if none is stored. */
    fun load(context: Context): String? =
        Wrapping.get(context, PREFS, ENTRY)?.toString(Charsets.UTF_8)

    /** Erase the token from this device. */
    fun clear(context: Context) {
        // PREFS and ENTRY must match the values used by store and load, or clear would miss the
        // stored token.
        Wrapping.remove(context, PREFS, ENTRY)
    }
}
