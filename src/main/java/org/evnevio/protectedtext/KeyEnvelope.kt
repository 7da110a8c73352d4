package org.evnevio.protectedtext

import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.EllipticCurve
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Wraps and unwraps a 32-byte package content key to a device EC key.
 *
 *  * The wrapping AAD (and HKDF info) is the UTF-8 string
 *    `["ptpkg-wrap-v1","1",packageId,str(version),deviceId].join(0x1f)`.
 *  * The HKDF salt is the fixed byte string [HKDF_SALT] (`"ptpkg-kek-v1"`).
 *  * The KEK is HKDF-SHA256 over the P-256 ECDH shared secret; the content
 *    key is sealed with AES-256-GCM and 128-bit tags. The tag travels as a
 *    separate field and wrappedKeyCiphertext does not include it; Java's GCM
 *    output is ciphertext||tag, so it is split on wrap and rejoined on unwrap.
 */
object KeyEnvelope {

    /** Algorithm identifier written into and required of envelopes. */
    const val ALGORITHM = "ECDH-P256-HKDF-SHA256-AES-256-GCM"

    /** wrappingVersion written into and required of envelopes. */
    const val WRAPPING_VERSION = 1

    /** Fixed HKDF salt ("ptpkg-kek-v1"). */
    private val HKDF_SALT = "ptpkg-kek-v1".toByteArray()

    // Parts of the SEPARATOR-joined wrap AAD.
    private const val INFO_PREFIX = "ptpkg-wrap-v1"
    /**
     * Joining with 0x1f keeps fields apart, so ("ab","c") and ("a","bc") never produce the same
     * AAD, as long as no id contains this character.
     */
    private const val SEPARATOR = "\u001f"

    /** `["ptpkg-wrap-v1","1",packageId,str(version),deviceId].join(0x1f)` as UTF-8. */
    fun info(deviceId: String, packageId: String, packageVersion: Int): ByteArray =
        listOf(INFO_PREFIX, "1", packageId, packageVersion.toString(), deviceId)
            .joinToString(SEPARATOR)
            .toByteArray(Charsets.UTF_8)

    /**
     * A wrapped content key. serverEphemeralPublicKey is base64 of the
     * 65-byte uncompressed ephemeral point.
     */
    data class Envelope(
        val wrappingVersion: Int,
        val algorithm: String,
        val deviceId: String,
        val packageId: String,
        val packageVersion: Int,
        val serverEphemeralPublicKey: String,
        val nonce: String,
        /** ciphertext WITHOUT the tag. */
        val wrappedKeyCiphertext: String,
        /** GCM tag, separate from wrappedKeyCiphertext. */
        val authenticationTag: String,
    ) {
        companion object {
            /** Reads an envelope from its JSON form. */
            fun from(json: JSONObject): Envelope = Envelope(
                wrappingVersion = json.getInt("wrappingVersion"),
                algorithm = json.getString("algorithm"),
                deviceId = json.getString("deviceId"),
                packageId = json.getString("packageId"),
                packageVersion = json.getInt("packageVersion"),
                serverEphemeralPublicKey = json.getString("serverEphemeralPublicKey"),
                nonce = json.getString("nonce"),
                wrappedKeyCiphertext = json.getString("wrappedKeyCiphertext"),
                authenticationTag = json.getString("authenticationTag"),
            )
        }
    }

    /**
     * Wraps a 32-byte content key to the given uncompressed device public
     * point, using a fresh ephemeral P-256 key pair for the ECDH.
     */
    fun wrap(
        contentKey: ByteArray,
        devicePublicPoint: ByteArray,
        deviceId: String,
        packageId: String,
        packageVersion: Int,
    ): Envelope {
        // Only 32-byte keys are wrapped, matching the length unwrap checks for.
        if (contentKey.size != 32) {
            throw ProtectedException(ProtectedError.KEY_MISSING)
        }
        // A new ephemeral pair is made on every wrap, so the shared secret and KEK differ each
        // time even for the same device and package.
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        val ephemeral = kpg.generateKeyPair()
        val recipient = publicFromUncompressed(devicePublicPoint)
        val ka = KeyAgreement.getInstance("ECDH").apply {
            init(ephemeral.private)
            doPhase(recipient, true)
        }
        val raw = ka.generateSecret()
        // The same bytes serve as HKDF info and as GCM AAD, so changing any of deviceId, packageId
        // or packageVersion yields a different KEK and also fails the tag check.
        val aad = info(deviceId, packageId, packageVersion)
        val kek = hkdfSha256(raw, HKDF_SALT, aad, 32)
        // The nonce is random per wrap, and each wrap also derives a new KEK from its fresh
        // ephemeral key, so nonce reuse under one KEK is not expected.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }
        val combined = cipher.doFinal(contentKey)
        // Matches the 128-bit tag length given to GCMParameterSpec; a 32-byte content key gives 48
        // combined bytes, split into 32 of ciphertext and 16 of tag.
        val tagBytes = 16
        val ciphertext = combined.copyOfRange(0, combined.size - tagBytes)
        val tag = combined.copyOfRange(combined.size - tagBytes, combined.size)
        return Envelope(
            wrappingVersion = WRAPPING_VERSION,
            algorithm = ALGORITHM,
            deviceId = deviceId,
            packageId = packageId,
            packageVersion = packageVersion,
            serverEphemeralPublicKey = Base64.encodeToString(uncompressedFrom(ephemeral.public), Base64.NO_WRAP),
            nonce = Base64.encodeToString(nonce, Base64.NO_WRAP),
            wrappedKeyCiphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            authenticationTag = Base64.encodeToString(tag, Base64.NO_WRAP),
        )
    }

    /**
     * Missing or mistyped fields make JSONObject throw JSONException, since the getters have no
     * defaults.
     */
    fun parse(bytes: ByteArray): Envelope =
        Envelope.from(JSONObject(String(bytes, Charsets.UTF_8)))

    /** Unwraps the content key with the device's ECDH private key; the result must be 32 bytes. */
    fun unwrap(envelope: Envelope, devicePrivate: PrivateKey): ByteArray {
        // Both fields must match exactly, so an envelope from any other scheme is refused before
        // any key agreement or decryption is attempted.
        if (envelope.wrappingVersion != WRAPPING_VERSION || envelope.algorithm != ALGORITHM) {
            throw ProtectedException(ProtectedError.UNSUPPORTED_PACKAGE_VERSION)
        }
        // DEFAULT decoding accepts the NO_WRAP output that wrap writes, along with line-wrapped
        // input.
        val serverEphemeral = Base64.decode(envelope.serverEphemeralPublicKey, Base64.DEFAULT)
        val ephemeralPub = publicFromUncompressed(serverEphemeral)
        val ka = ecdh(devicePrivate).apply { doPhase(ephemeralPub, true) }
        val raw = ka.generateSecret()
        val aad = info(envelope.deviceId, envelope.packageId, envelope.packageVersion)
        val kek = hkdfSha256(raw, HKDF_SALT, aad, 32)

        val nonce = Base64.decode(envelope.nonce, Base64.DEFAULT)
        val ciphertext = Base64.decode(envelope.wrappedKeyCiphertext, Base64.DEFAULT)
        val tag = Base64.decode(envelope.authenticationTag, Base64.DEFAULT)
        // Java's GCM decryption expects the tag appended after the ciphertext, so the separately
        // carried tag is rejoined here; a wrong or altered tag makes doFinal throw instead of
        // returning a key.
        val combined = ciphertext + tag
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }
        val content = cipher.doFinal(combined)
        // The GCM tag already authenticates the plaintext; this only enforces the 32-byte content
        // key size that wrap requires.
        if (content.size != 32) {
            throw ProtectedException(ProtectedError.KEY_MISSING)
        }
        return content
    }

    /**
     * ECDH key agreement through the AndroidKeyStore provider, falling back
     * to the default provider when that fails.
     */
    private fun ecdh(devicePrivate: PrivateKey): KeyAgreement = try {
        // Keys held in AndroidKeyStore can only be used through that provider, while software keys
        // make it throw, which sends them to the default provider.
        KeyAgreement.getInstance("ECDH", "AndroidKeyStore").apply { init(devicePrivate) }
    } catch (_: Exception) {
        KeyAgreement.getInstance("ECDH").apply { init(devicePrivate) }
    }

    /** RFC 5869 HKDF-SHA256; an empty salt is treated as hashLen zero bytes. */
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        val prk = mac.run {
            // RFC 5869 says a missing salt means hashLen zeros (32 for HmacSHA256); the fixed salt
            // used here is never empty, so this branch only serves other callers.
            val effectiveSalt = if (salt.isEmpty()) ByteArray(macLength) else salt
            init(SecretKeySpec(effectiveSalt, "HmacSHA256"))
            doFinal(ikm)
        }
        var t = ByteArray(0)
        val okm = ArrayList<Byte>(length)
        var i = 1
        // Each round adds 32 bytes; for length 32 one round with counter 1 suffices, and take()
        // trims any surplus when length is not a multiple of 32.
        while (okm.size < length) {
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(t)
            mac.update(info)
            // The counter is a single byte, so more than 255 rounds (8160 bytes) would wrap it,
            // which RFC 5869 does not allow.
            mac.update(i.toByte())
            t = mac.doFinal()
            okm.addAll(t.toList())
            i++
        }
        return okm.take(length).toByteArray()
    }

    /** Loads a P-256 public key from the 65-byte uncompressed point (0x04 || X || Y). */
    fun publicFromUncompressed(point: ByteArray): PublicKey {
        // Only the uncompressed form (0x04 prefix, 32-byte X, 32-byte Y) is accepted; compressed
        // or truncated points are rejected here.
        if (point.size != 65 || point[0] != 0x04.toByte()) {
            throw ProtectedException(ProtectedError.ERROR)
        }
        val x = BigInteger(1, point.copyOfRange(1, 33))
        val y = BigInteger(1, point.copyOfRange(33, 65))
        val params = p256Params()
        // The point is built against explicit curve parameters, so the input does not need to
        // carry an encoded curve name.
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
    }

    fun uncompressedFrom(publicKey: PublicKey): ByteArray {
        // X.509 SPKI DER for EC keys ends with the 65-byte uncompressed point.
        val der = publicKey.encoded
        // A P-256 SubjectPublicKeyInfo is 91 bytes, whose last 65 are 0x04 || X || Y; any other
        // layout is rejected rather than sliced blindly.
        if (der.size < 65 || der[der.size - 65] != 0x04.toByte()) {
            throw ProtectedException(ProtectedError.ERROR)
        }
        return der.copyOfRange(der.size - 65, der.size)
    }

    /** NIST P-256 domain parameters. */
    fun p256Params(): ECParameterSpec {
        val p = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
        val a = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16)
        val b = BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)
        val gx = BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16)
        val gy = BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)
        val n = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)
        val curve = EllipticCurve(ECFieldFp(p), a, b)
        return ECParameterSpec(curve, ECPoint(gx, gy), n, 1)
    }
}
