package org.evnevio.protectedtext

import android.content.Context

/**
 * Section-read search across installed packages.
 *
 * A section surfaces only from an installed package whose index serves the
 * ref, whose first index key carries a work id, and whose work id passes the
 * caller's work-id filter. Packages are searched in [packageSearchOrder]; the
 * first package that serves a ref ends the search for that ref. Refs no
 * package serves go to `missing`. Failures are isolated per package: a
 * package that fails to open or read is skipped and its error recorded in
 * `failure`. Each reader is closed.
 */
object SectionSource {

    data class Result(
        val sections: List<Pair<String, Section>>,
        val available: List<String>,
        val missing: List<String>,
        val failure: ProtectedError?,
    )

    /**
     * Installed-package search order: `preferPackage` first when it is
     * non-empty and installed, the rest sorted by id.
     */
    internal fun packageSearchOrder(installedIds: List<String>, preferPackage: String?): List<String> {
        val sorted = installedIds.sorted()
        /**
         * An empty or uninstalled preference is ignored, leaving plain sorted order.
         */
        val active = preferPackage?.takeIf { it.isNotEmpty() && it in sorted }
        /**
         * Example: installed [c, a, b] with preference b gives [b, a, c].
         */
        return if (active != null) listOf(active) + sorted.filter { it != active } else sorted
    }

    /**
     * Resolve `refs` for the given text-lane `works`, across installed
     * packages. An empty `works` applies no work-id filter.
     */
    fun sections(
        context: Context,
        refs: List<String>,
        works: List<String>,
        preferPackage: String? = null,
    ): Result {
        val installed = ActivationRegistry.installed(context)
        // An empty set means every work id passes the filter below.
        val allowed = works.toSet()
        val order = packageSearchOrder(installed.keys.toList(), preferPackage)

        val found = mutableListOf<Pair<String, Section>>()
        val available = mutableListOf<String>()
        val missing = mutableListOf<String>()
        // Holds only the most recent package error; earlier ones are overwritten.
        var failure: ProtectedError? = null

        for (ref in refs) {
            var foundInPackage = false
            for (packageId in order) {
                try {
                    ActivationRegistry.reader(context, packageId).use { reader ->
                        val keys = reader.indexKeys(ref)
                        // Only the first key's work id decides whether the whole ref is accepted.
                        val workId = keys.firstOrNull()?.let { reader.workId(it) }
                        if (workId != null && (allowed.isEmpty() || workId in allowed)) {
                            // One ref can yield several sections, one per index key, all paired
                            // with the same ref; they are kept only once every one has been read.
                            found.addAll(keys.map { ref to reader.section(it) })
                            available.add(ref)
                            foundInPackage = true
                        }
                    }
                } catch (e: ProtectedException) {
                    // Errors are recorded and the search moves on to the next package.
                    failure = e.error
                } catch (_: Exception) {
                    failure = ProtectedError.ERROR
                }
                // Stop at the first package that serves the ref.
                if (foundInPackage) break
            }
            // A ref lands in exactly one of available or missing.
            if (!foundInPackage) missing.add(ref)
        }

        return Result(found, available, missing, failure)
    }
}
