package org.evnevio.protectedtext

import android.content.Context
import java.io.IOException

/**
 * Tracks which protected packages are activated on this device. Only the plain
 * {packageId, version} map is kept here; the content key itself is held by ContentKeys.
 * With no installed package recorded, state() returns NeedsActivation.
 */
internal object ActivationRegistry {
    private const val PREFS = "protected.installed"

    fun record(context: Context, packageId: String, version: Int) {
        // commit() writes synchronously, so the mark is on disk before a following state() or
        // reader() call.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(packageId, version).commit()
    }

    fun forget(context: Context, packageId: String) {
        // Removes only the {packageId, version} mark; the stored content key is not touched here.
        // Once the mark is gone, state() without an explicit version reports
        // NeedsActivation(PACKAGE_MISSING).
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(packageId).commit()
    }

    fun installed(context: Context): Map<String, Int> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Entries whose value is not an Int are skipped rather than failing the whole map.
        return prefs.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap()
    }

    sealed class State {
        data class Activated(val version: Int) : State()
        data class NeedsActivation(val reason: ProtectedError) : State()
    }

    fun state(context: Context, packageId: String, version: Int? = null): State {
        // An explicit version overrides the recorded one, so a version can be checked before
        // record() marks it installed.
        val v = version ?: installed(context)[packageId]
            ?: return State.NeedsActivation(ProtectedError.PACKAGE_MISSING)
        if (!PackageStore.exists(context, packageId, v)) return State.NeedsActivation(ProtectedError.PACKAGE_MISSING)
        val key = ContentKeys.load(context, packageId, v)
            ?: return State.NeedsActivation(ProtectedError.KEY_MISSING)
        val valid = PackageReader.validate(PackageStore.file(context, packageId, v), key)
        // The key is zeroed as soon as validation finishes, so it is not kept past this check.
        key.fill(0)
        if (!valid) return State.NeedsActivation(ProtectedError.PACKAGE_CORRUPT)
        return State.Activated(v)
    }

    /** Opens a reader for an installed package using its stored content key. */
    @Throws(IOException::class, ProtectedException::class)
    fun reader(context: Context, packageId: String): PackageReader {
        val v = installed(context)[packageId] ?: throw ProtectedException(ProtectedError.PACKAGE_MISSING)
        val key = ContentKeys.load(context, packageId, v) ?: throw ProtectedException(ProtectedError.KEY_MISSING)
        // The key is handed to the reader and not cleared here; the reader holds it for as long as
        // it is open.
        return PackageReader(PackageStore.file(context, packageId, v), key)
    }
}
