package org.evnevio.protectedtext

import android.content.Context

/**
 * Per-installed-version content keys, stored through Wrapping under
 * "{packageId}#v{version}".
 */
internal object ContentKeys {
    private const val PREFS = "protected.keys"

    /**
     * The version is part of the entry, so keys for different versions of one package are stored
     * side by side, as in "pkg#v3".
     */
    private fun entry(packageId: String, version: Int) = "$packageId#v$version"

    fun store(context: Context, key: ByteArray, packageId: String, version: Int) {
        Wrapping.put(context, PREFS, entry(packageId, version), key)
    }

    /** Store an already sealed key envelope verbatim; load() unwraps it via DeviceIdentity. */
    fun storeEnvelope(
        context: Context,
        envelope: ByteArray,
        packageId: String,
        version: Int,
    ) {
        Wrapping.put(context, PREFS, entry(packageId, version), envelope)
    }

    /** True if the stored entry is a bare 32-byte key rather than an envelope. */
    fun isLegacyRawKey(context: Context, packageId: String, version: Int): Boolean =
        Wrapping.get(context, PREFS, entry(packageId, version))?.let { it.size == 32 } ?: false

    fun load(context: Context, packageId: String, version: Int): ByteArray? {
        val stored = Wrapping.get(context, PREFS, entry(packageId, version)) ?: return null
        // A 32-byte entry is returned as is; any other length is taken as an envelope.
        if (stored.size == 32) return stored // bare raw key, not wrapped in an envelope
        // A parse or unwrap failure yields null, which callers report as a missing key rather than
        // an exception.
        return runCatching {
            val envelope = KeyEnvelope.parse(stored)
            DeviceIdentity.unwrap(context, envelope)
        }.getOrNull()
    }

    fun remove(context: Context, packageId: String, version: Int) = Wrapping.remove(context, PREFS, entry(packageId, version))
}
