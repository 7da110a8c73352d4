/*
 * Each section body is sealed with AES-GCM under associated data built from the package, version,
 * work and ref, and its byte offset within the body is recorded. An index holding the ref order
 * and offsets is sealed under the reserved ref "__index__". The file is then written as magic, a
 * six-byte little-endian prefix, a plain JSON header, the sealed index and the concatenated
 * sections. install writes such a file to the cache, passes it to PackageStore, stores a key
 * envelope wrapped for a device public point and records the package, in that order.
 */
package org.evnevio.protectedtext

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Test helper: writes .ptpkg packages in the layout PackageReader reads (PackageFormat's magic,
 * version, header, sealed index, sealed sections) and installs them as activation leaves them.
 */
object Packages {
    /** A section as a package holds it: its work, ref and JSON body. */
    class Entry(val workId: String, val ref: String, val body: JSONObject)

    /**
     * A 32-byte key, so AES-256; each call draws new random bytes, which lets tests make a
     * deliberately wrong key.
     */
    fun key(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** A section of paragraphs, each a list of (role, text) runs. */
    fun section(workId: String, ref: String, vararg paragraphs: List<Pair<String, String>>): Entry =
        Entry(workId, ref, JSONObject().put("schema", 1).put("ref", ref).put("blocks", JSONArray().apply {
            // Each vararg becomes one paragraph block whose runs keep their given role and text
            // order.
            for (runs in paragraphs) put(JSONObject().put("type", "paragraph").put("runs", JSONArray().apply {
                for ((role, text) in runs) put(JSONObject().put("role", role).put("text", text))
            }))
        }))

    /** A section that carries only flat anash_text HTML. */
    fun anashSection(workId: String, ref: String, html: String): Entry =
        Entry(workId, ref, JSONObject().put("schema", 1).put("ref", ref).put("anash_text", html))

    /**
     * Offsets in the index count from the start of the section body, that is, from just after the
     * sealed index.
     */
    fun write(file: File, packageId: String, version: Int, key: ByteArray, entries: List<Entry>) {
        val body = ByteArrayOutputStream()
        val refs = JSONObject()
        for (e in entries) {
            // The associated data binds each blob to its package, version, work and ref, so GCM
            // authentication fails if a blob is read under any other ref.
            val blob = seal(key, e.body.toString().toByteArray(), PackageFormat.aad(packageId, version, e.workId, e.ref, 1))
            // The offset is the body size before this blob is written: the first blob sits at 0,
            // and the next at the first blob's full length, which includes the nonce and tag.
            refs.put(e.ref, JSONObject().put("workId", e.workId).put("offset", body.size()).put("length", blob.size))
            body.write(blob)
        }
        // order keeps the entry order; the reader returns refs in this order.
        val index = JSONObject().put("schema", 1).put("order", JSONArray(entries.map { it.ref })).put("refs", refs)
        // The index is sealed with an empty workId and the ref "__index__", so its associated data
        // differs from every section's.
        val indexBlob = seal(key, index.toString().toByteArray(), PackageFormat.aad(packageId, version, "", "__index__", 1))
        val header = JSONObject().put("packageId", packageId).put("packageVersion", version)
            .put("schemaVersion", 1).put("indexLength", indexBlob.size).toString().toByteArray()
        file.outputStream().use { out ->
            out.write(PackageFormat.MAGIC)
            // Two bytes holding the short 1, then four bytes holding the header length, both
            // little-endian; a 90-byte header gives 01 00 5A 00 00 00.
            out.write(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort(1).putInt(header.size).array())
            out.write(header)
            out.write(indexBlob)
            body.writeTo(out)
        }
    }

    /** Installs a package as activation leaves it: file, key envelope for this device (or [point]), registry record. */
    fun install(context: Context, packageId: String, version: Int, key: ByteArray, entries: List<Entry>, point: ByteArray? = null) {
        // The package is first written to a temporary file in the cache directory and then handed
        // to PackageStore.install.
        val temporary = File.createTempFile("ptpkg", null, context.cacheDir)
        write(temporary, packageId, version, key, entries)
        PackageStore.install(context, temporary, packageId, version)
        // By default the key is wrapped to this device's public point; a test can pass another
        // point, for example a stored software key's.
        val envelope = KeyEnvelope.wrap(key, point ?: DeviceIdentity.publicPoint(context), "device-1", packageId, version)
        // The envelope is stored as the JSON bytes that envelopeJson produces.
        ContentKeys.storeEnvelope(context, envelopeJson(envelope).toString().toByteArray(), packageId, version)
        ActivationRegistry.record(context, packageId, version)
    }

    /**
     * Copies each envelope field under its own name.
     */
    fun envelopeJson(e: KeyEnvelope.Envelope): JSONObject = JSONObject()
        .put("wrappingVersion", e.wrappingVersion).put("algorithm", e.algorithm).put("deviceId", e.deviceId)
        .put("packageId", e.packageId).put("packageVersion", e.packageVersion)
        .put("serverEphemeralPublicKey", e.serverEphemeralPublicKey).put("nonce", e.nonce)
        .put("wrappedKeyCiphertext", e.wrappedKeyCiphertext).put("authenticationTag", e.authenticationTag)

    /**
     * Returns nonce, ciphertext and tag concatenated, since Java's GCM doFinal appends the tag;
     * the length is plain.size plus NONCE_BYTES plus TAG_BITS / 8.
     */
    private fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        // A fresh random nonce for each blob, because many blobs share one key and GCM must not
        // reuse a nonce under the same key.
        val nonce = ByteArray(PackageFormat.NONCE_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(PackageFormat.TAG_BITS, nonce))
        // The associated data is supplied before doFinal, as Java's GCM requires it before any
        // plaintext.
        cipher.updateAAD(aad)
        return nonce + cipher.doFinal(plain)
    }
}
