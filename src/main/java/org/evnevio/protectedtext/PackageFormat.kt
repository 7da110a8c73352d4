package org.evnevio.protectedtext

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The package container: `nonce(12) || AES-GCM-combined`.
 * Decrypted entirely in memory. AAD is `package_id || version || work_slug ||
 * selected_refs || schema_version` joined with SEPARATOR.
 */
object PackageFormat {
    val MAGIC = byteArrayOf()
    const val NONCE_BYTES = 12
    const val TAG_BITS = 128
    const val FORMAT_VERSION = 1
    private const val SEPARATOR = ""

    fun aad(
        packageId: String,
        packageVersion: Int,
        workId: String,
        ref: String,
        schema: Int,
    ): ByteArray = listOf(packageId, packageVersion.toString(), workId, ref, schema.toString()).joinToString(SEPARATOR).toByteArray()

    /** Open the container; the bytes are decrypted entirely in memory. */
    @Throws(ProtectedException::class)
    fun open(
        sealed: ByteArray,
        key: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        if (sealed.size <= NONCE_BYTES + TAG_BITS / 8) {
            throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(
                    TAG_BITS,
                    sealed,
                    0,
                    NONCE_BYTES,
                ),
            )
            cipher.updateAAD(aad)
            cipher.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
        } catch (e: Exception) {
            // generic by design: a decrypt failure is never explained
            throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
        }
    }
}
