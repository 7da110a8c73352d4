/*
 * Lays out packages as filesDir/protected-v2/<packageId>/<fingerprint>/, with a CURRENT file in
 * each package folder naming the active fingerprint and a READY file inside a fingerprint folder
 * marking it complete. root and packageDir create their folders on every call. localReady combines
 * currentFingerprint and isReady to decide whether a usable offline copy exists.
 */
package org.evnevio.protectedtext

import android.content.Context
import java.io.File

/** Fingerprint-keyed package store at filesDir/protected-v2. */
object V2PackageStore {

    private fun root(context: Context): File =
        File(context.filesDir, "protected-v2").apply { mkdirs() }

    fun packageDir(context: Context, packageId: String): File =
        File(root(context), packageId).apply { mkdirs() }

    fun readyDir(context: Context, packageId: String, fingerprint: String): File =
        File(packageDir(context, packageId), fingerprint)

    fun currentFingerprint(context: Context, packageId: String): String? {
        val current = File(packageDir(context, packageId), "CURRENT")
        if (!current.exists()) return null
        // Only a 64-character value counts; a shorter or longer pointer is treated as absent.
        return current.readText().trim().lowercase().takeIf { it.length == 64 }
    }

    fun isReady(context: Context, packageId: String, fingerprint: String): Boolean {
        val dir = readyDir(context, packageId, fingerprint)
        val ready = File(dir, "READY")
        // A copy is ready only when READY matches the requested fingerprint and both JSON files
        // exist; fonts and diagrams are not checked here.
        if (!ready.exists() || ready.readText().trim().lowercase() != fingerprint) return false
        return File(dir, "segments.json").exists() && File(dir, "manifest.json").exists()
    }

    fun localReady(context: Context, packageId: String): V2Acquire.Ready? {
        val fp = currentFingerprint(context, packageId) ?: return null
        if (!isReady(context, packageId, fp)) return null
        return V2Acquire.Ready(packageId, fp, readyDir(context, packageId, fp).absolutePath)
    }

    fun removeAll(context: Context, packageId: String) {
        // The whole package folder goes, including every fingerprint folder and CURRENT.
        val dir = packageDir(context, packageId)
        if (dir.exists()) dir.deleteRecursively()
    }
}
