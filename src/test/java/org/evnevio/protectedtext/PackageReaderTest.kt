/*
 * Builds a five-section package in a temporary folder with Packages.write and checks how
 * PackageReader resolves refs. It covers exact, chapter and range refs, lookups of workId and of
 * whether a chapter is present, and decoding a single section. It also checks how the reader
 * refuses a wrong key, a missing file and a section request that is not an exact ref. Sections are
 * written in manifest order, and the results are expected in that same order.
 */
package org.evnevio.protectedtext

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PackageReaderTest {
    /**
     * TemporaryFolder creates a fresh directory for each test and deletes it afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    private val fasts = "Mishneh Torah, Fasts"
    /**
     * One random key per test instance; write() seals with it, and a second Packages.key() call
     * serves as the wrong key.
     */
    private val key = Packages.key()

    /**
     * newFile throws if the file already exists, so write() can run only once per test.
     */
    private fun write(): File = folder.newFile("v1.ptpkg").also {
        Packages.write(it, "rambam", 1, key, listOf(
            Packages.section("rambam-3", "$fasts 1:1", listOf("commentary" to "א")),
            Packages.section("rambam-3", "$fasts 1:2", listOf("commentary" to "ב")),
            Packages.section("rambam-3", "$fasts 1:3", listOf("commentary" to "ג")),
            Packages.section("rambam-3", "$fasts 10:1", listOf("commentary" to "ד")),
            Packages.section("rambam-1", "Mishneh Torah, Sabbath 2:1", listOf("commentary" to "ה")),
        ))
    }

    @Test
    fun indexKeysResolveExactChapterAndRangeRefsInManifestOrder() {
        PackageReader(write(), key).use { reader ->
            assertEquals(listOf("$fasts 1:2"), reader.indexKeys("$fasts 1:2"))
            // A chapter ref expands to its verses in manifest order; "Fasts 1" does not match
            // 10:1, so the match respects the chapter number's boundary.
            assertEquals(listOf("$fasts 1:1", "$fasts 1:2", "$fasts 1:3"), reader.indexKeys("$fasts 1"))
            // The range 1:2-4 yields only the verses the package holds, so the absent 1:4 is
            // dropped.
            assertEquals(listOf("$fasts 1:2", "$fasts 1:3"), reader.indexKeys("$fasts 1:2-4"))
            // A chapter with no sections gives an empty list, not an error.
            assertEquals(emptyList<String>(), reader.indexKeys("$fasts 2"))
            assertTrue(reader.has("$fasts 10"))
            assertFalse(reader.has("Mishneh Torah, Sabbath 3:1"))
            assertEquals("rambam-3", reader.workId("$fasts 1"))
            assertEquals("rambam-1", reader.workId("Mishneh Torah, Sabbath 2:1"))
            // workId returns null for a chapter the package lacks.
            assertNull(reader.workId("Mishneh Torah, Sabbath 3"))
            // section decodes the sealed body into blocks and runs; here that is one paragraph
            // holding one run.
            assertEquals("ב", reader.section("$fasts 1:2").blocks.single().runs.single().text)
        }
    }

    @Test
    fun aWrongKeyAMissingFileOrAnInexactSectionRefIsRefused() {
        val file = write()
        // validate returns false for a wrong key instead of throwing.
        assertFalse(PackageReader.validate(file, Packages.key()))
        assertTrue(PackageReader.validate(file, key))
        expect(ProtectedError.PACKAGE_CORRUPT) { PackageReader(file, Packages.key()) }
        expect(ProtectedError.PACKAGE_MISSING) { PackageReader(File(folder.root, "absent.ptpkg"), key) }
        // section needs an exact ref; a chapter ref counts as missing.
        PackageReader(file, key).use { expect(ProtectedError.PACKAGE_MISSING) { it.section("$fasts 1") } }
    }

    /**
     * fail() throws an AssertionError, which this catch does not take, so a block that never
     * throws still fails the test.
     */
    private fun expect(error: ProtectedError, block: () -> Unit) {
        try {
            block()
            fail("expected $error")
        } catch (e: ProtectedException) {
            assertEquals(error, e.error)
        }
    }
}
