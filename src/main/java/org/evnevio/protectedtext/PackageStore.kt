/*
 * Maps a package id and version to a file under the app's files directory,
 * protected/<packageId>/v<version>.ptpkg, and moves, lists, deletes and hashes those files.
 * Removing a version also drops the matching ContentKeys entry, so a file and its key are cleared
 * together.
 */
package org.evnevio.protectedtext

import android.content.Context
import java.io.File
import java.security.MessageDigest

/** App-internal storage for installed .ptpkg files. */
object PackageStore {
    /**
     * Created on every call; mkdirs does nothing if the folder already exists.
     */
    private fun root(context: Context) = File(context.filesDir, "protected").also { it.mkdirs() }

    fun file(context: Context, packageId: String, version: Int): File {
        val dir = File(root(context), packageId).also { it.mkdirs() }
        // Version 3 gives v3.ptpkg; the package folder is created here, so even exists() leaves an
        // empty folder behind.
        return File(dir, "v$version.ptpkg")
    }

    fun exists(context: Context, packageId: String, version: Int): Boolean =
        file(context, packageId, version).exists()

    fun install(context: Context, temporary: File, packageId: String, version: Int): File {
        val destination = file(context, packageId, version)
        // Clears an older copy first so the rename has a free target.
        if (destination.exists()) destination.delete()
        // A rename can fail, for example across filesystems; the fallback copies and then deletes
        // the temporary file.
        if (!temporary.renameTo(destination)) {
            temporary.copyTo(destination, overwrite = true)
            temporary.delete()
        }
        return destination
    }

    fun installedVersions(context: Context, packageId: String): List<Int> {
        val dir = File(root(context), packageId)
        return dir.listFiles()
            ?.mapNotNull {
                val n = it.name
                // A name like v12.ptpkg yields 12; names whose middle is not a number are skipped,
                // results are sorted newest first, and a missing folder gives an empty list.
                if (n.startsWith("v") && n.endsWith(".ptpkg")) n.removePrefix("v").removeSuffix(".ptpkg").toIntOrNull()
                else null
            }
            ?.sortedDescending()
            ?: emptyList()
    }

    fun remove(context: Context, packageId: String, version: Int) {
        file(context, packageId, version).delete()
        ContentKeys.remove(context, packageId, version)
    }

    fun removeAll(context: Context, packageId: String) {
        installedVersions(context, packageId).forEach { remove(context, packageId, it) }
        // File.delete removes only an empty directory, so this runs after every version file is
        // gone.
        File(root(context), packageId).delete()
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex with two characters per byte, 64 characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
