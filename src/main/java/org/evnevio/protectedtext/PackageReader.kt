/*
 * Reads a package file lazily: the constructor checks the fixed preamble, parses a small JSON
 * header, opens the index blob with the key and builds a table from ref to (workId, offset,
 * length), leaving the body unread. Each section call then seeks to one entry, opens only that
 * blob and turns its JSON into a Section of blocks and runs. The file handle and a private copy of
 * the key are shared by every read and released by close, so close comes after the last section
 * call; validate builds and closes a reader just to test key and structure.
 */
package org.evnevio.protectedtext

import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Random-access .ptpkg reader: parses the header, opens + key-checks the index,
 * then decrypts/opens ONE revision per [section] call by seeking to its
 * (offset, length) in the body. Opening a package touches only the header + index.
 */
class PackageReader(file: File, key: ByteArray) : AutoCloseable {
    /**
     * Copied so that close can zero this copy without touching the caller's array.
     */
    private val key = key.copyOf()
    /**
     * Any failure to open the file is reported as PACKAGE_MISSING, not as corrupt.
     */
    private val handle = try {
        RandomAccessFile(file, "r")
    } catch (e: Exception) {
        throw ProtectedException(ProtectedError.PACKAGE_MISSING)
    }
    val packageId: String
    val packageVersion: Int
    private val bodyOffset: Long
    private val schema: Int
    private val order: List<String>
    private val entries: Map<String, Triple<String, Long, Int>> // ref -> (workId, offset, length)

    /**
     * Reads strictly in file order: magic, 2-byte format version, 4-byte header length, header
     * JSON, then indexLength bytes of index; each read advances the shared file pointer, so
     * reordering these steps would misparse the file.
     */
    init {
        try {
            val magic = ByteArray(PackageFormat.MAGIC.size)
            handle.readFully(magic)
            if (!magic.contentEquals(PackageFormat.MAGIC)) throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
            if (readShortLE() != PackageFormat.FORMAT_VERSION) throw ProtectedException(ProtectedError.UNSUPPORTED_PACKAGE_VERSION)
            val headerLen = readIntLE()
            // The header length must be 1 to 65536 bytes; zero, negative or larger values count as
            // corrupt before anything is allocated.
            if (headerLen <= 0 || headerLen > 65_536) throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
            val header = JSONObject(String(readBytes(headerLen), Charsets.UTF_8))
            packageId = header.getString("packageId")
            packageVersion = header.getInt("packageVersion")
            val schemaVersion = header.getInt("schemaVersion")
            val indexBlob = readBytes(header.getInt("indexLength"))
            // The body starts right after the index, and every entry offset is relative to this
            // point.
            bodyOffset = handle.filePointer

            // The index is opened with an empty workId and the fixed ref "__index__" in its
            // associated data, together with packageId, packageVersion and the header's
            // schemaVersion.
            val indexJson = JSONObject(String(PackageFormat.open(
                indexBlob, this.key,
                PackageFormat.aad(packageId, packageVersion, "", "__index__", schemaVersion)
            ), Charsets.UTF_8))
            schema = indexJson.getInt("schema")
            if (schema !in SUPPORTED_SCHEMAS) throw ProtectedException(ProtectedError.UNSUPPORTED_SCHEMA_VERSION)
            val orderArr = indexJson.getJSONArray("order")
            order = (0 until orderArr.length()).map { orderArr.getString(it) }
            val refsObj = indexJson.getJSONObject("refs")
            // Refs listed in order but absent from refs are dropped here, so refs() can still list
            // a ref that section() rejects with PACKAGE_MISSING.
            entries = order.mapNotNull { ref ->
                refsObj.optJSONObject(ref)?.let {
                    ref to Triple(it.getString("workId"), it.getLong("offset"), it.getInt("length"))
                }
            }.toMap()
        } catch (e: ProtectedException) {
            // Both catch branches close the handle so a failed constructor leaves no open file; a
            // ProtectedException keeps its specific error, while any other failure (JSON, IO)
            // becomes PACKAGE_CORRUPT.
            handle.close()
            throw e
        } catch (e: Exception) {
            handle.close()
            throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
        }
    }

    override fun close() {
        handle.close()
        key.fill(0)
    }

    /** Every section ref, in manifest order. */
    fun refs(): List<String> = order

    /** Exact ref, or any registered equivalent of it. */
    fun has(ref: String): Boolean = indexKeys(ref).isNotEmpty()

    /** The index keys covering [matching], in manifest order (see [PlaceRef]). */
    fun indexKeys(matching: String): List<String> = PlaceRef.indexKeys(order, matching)

    /** Owning work id — ref-only, no revision read. */
    fun workId(ref: String): String? = entries[ref]?.first
        ?: indexKeys(ref).firstOrNull()?.let { entries[it]?.first }

    /** The single-revision random read: one seek + one open of ONLY this entry. */
    fun section(ref: String): Section {
        // Only exact index keys are accepted here; unlike workId there is no fallback to
        // equivalent refs.
        val (workId, offset, length) = entries[ref] ?: throw ProtectedException(ProtectedError.PACKAGE_MISSING)
        // Example: with bodyOffset 1000 and an entry offset of 250 this seeks to byte 1250, then
        // reads length bytes.
        handle.seek(bodyOffset + offset)
        val blob = readBytes(length)
        // This runs outside the try below, so an exception from opening passes through unchanged
        // instead of being turned into PACKAGE_CORRUPT.
        val plain = PackageFormat.open(blob, key, PackageFormat.aad(packageId, packageVersion, workId, ref, schema))
        try {
            val dict = JSONObject(String(plain, Charsets.UTF_8))
            // A missing blocks key yields an empty list; a block without type defaults to
            // paragraph, but every block needs runs and every run needs role and text.
            val blocks = if (dict.has("blocks")) {
                val arr = dict.getJSONArray("blocks")
                (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    val runsArray = obj.getJSONArray("runs")
                    Block(
                        type = obj.optString("type", "paragraph"),
                        runs = (0 until runsArray.length()).map { j ->
                            val run = runsArray.getJSONObject(j)
                            Run(role = run.getString("role"), text = run.getString("text"))
                        },
                    )
                }
            } else emptyList()
            // For anash_text and anchor_ref, a missing key and an empty string both become null.
            return Section(
                schema = dict.getInt("schema"),
                ref = dict.getString("ref"),
                blocks = blocks,
                anashText = dict.optString("anash_text", "").ifEmpty { null },
                anchorRef = dict.optString("anchor_ref", "").ifEmpty { null },
            )
        } catch (e: Exception) {
            throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
        }
    }

    /** readFully at the current offset or die trying; a count past the end of the file is corrupt. */
    private fun readBytes(count: Int): ByteArray {
        // Rejects a count past the end of the file before allocating; for example, with length 100
        // and pointer 90, a count of 20 fails because only 10 bytes remain.
        if (count < 0 || count > handle.length() - handle.filePointer) throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
        val out = ByteArray(count)
        handle.readFully(out)
        return out
    }

    /**
     * Masking with 0xFFFF reads the value as unsigned, so bytes FF FF give 65535 rather than -1.
     */
    private fun readShortLE(): Int =
        ByteBuffer.wrap(readBytes(2)).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF

    private fun readIntLE(): Int =
        ByteBuffer.wrap(readBytes(4)).order(ByteOrder.LITTLE_ENDIAN).int

    companion object {
        /**
         * Only schema 1 is accepted; init checks the index schema against this set.
         */
        val SUPPORTED_SCHEMAS = setOf(1)

        /** Key-and-structure check without keeping the package open. */
        fun validate(file: File, key: ByteArray): Boolean {
            // Any exception, a wrong key included, gives false; on success the reader is closed at
            // once.
            return try {
                PackageReader(file, key).close()
                true
            } catch (e: Exception) {
                false
            }
        }
    }

}
