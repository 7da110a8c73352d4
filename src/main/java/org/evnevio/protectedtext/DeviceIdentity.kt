package org.evnevio.protectedtext

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

/**
 * The device's persistent ECDH P-256 private key, backed by the Android Keystore where
 * available (hardware / StrongBox) and falling back to a software key stored through
 * [Wrapping]. The private key never leaves the device; only the
 * uncompressed public point (65 bytes) is sent to the server.
 */
object DeviceIdentity {
    private const val ALIAS = "protected.device.ecdh.p256"
    private const val PREFS = "protected.device"
    private const val SOFTWARE_ENTRY = "software-ec-pkcs8"
    private const val ID_ENTRY = "deviceId"

    /** Network-free description of the current key's security level. */
    fun securityLevel(context: Context): String {
        // A key already in the Keystore is reported by its actual level; otherwise an existing
        // software key wins, and with neither this predicts what generation would pick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && keystorePrivate() != null) return keystoreSecurityLevel()
        if (softwarePrivate(context) != null) return "keystore-wrapped-software-ec"
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (strongBoxAvailable(context)) "strongbox" else "tee"
        } else {
            "keystore-wrapped-software-ec"
        }
    }

    /** The raw 65-byte uncompressed public point for the current key (device or software). */
    fun publicPoint(context: Context): ByteArray {
        // Loading or creating here means the first call generates and persists the key pair.
        val (_, pub) = loadOrCreate(context)
        return KeyEnvelope.uncompressedFrom(pub)
    }

    /** Unwraps an envelope with the device private key. */
    fun unwrap(context: Context, envelope: KeyEnvelope.Envelope): ByteArray {
        val (priv, _) = loadOrCreate(context)
        return KeyEnvelope.unwrap(envelope, priv)
    }

    /** The server-assigned device ID, once the device is registered. */
    fun storedDeviceId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ID_ENTRY, null)

    fun recordDeviceId(context: Context, deviceId: String) {
        Wrapping.write(context, PREFS) { it.putString(ID_ENTRY, deviceId) }
    }

    // -- Key lifecycle --

    /** A software key kept from before an upgrade to API 31 stays the identity, as in [securityLevel]. */
    fun loadOrCreate(context: Context): Pair<PrivateKey, PublicKey> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) keystorePair() ?: softwarePair(context) ?: generateKeystore(context)
        else softwarePair(context) ?: generateSoftware(context)

    private fun keystorePair(): Pair<PrivateKey, PublicKey>? {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Returns null when the alias is absent or holds a non-private-key entry, which sends
        // loadOrCreate into generation.
        val entry = ks.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry ?: return null
        // The public key comes from the entry's certificate, since Keystore private keys do not
        // expose their public half.
        return entry.privateKey to entry.certificate.publicKey
    }

    private fun keystorePrivate(): PrivateKey? = keystorePair()?.first

    private fun generateKeystore(context: Context): Pair<PrivateKey, PublicKey> {
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        // Prefer StrongBox; fall back to TEE if unavailable or generation fails.
        try {
            // Any exception from the StrongBox attempt falls through to the TEE spec under the
            // same alias.
            if (strongBoxAvailable(context)) {
                gen.initialize(generateKeystoreSpec(KeyProperties.PURPOSE_AGREE_KEY, strongBox = true))
                val kp = gen.generateKeyPair()
                return kp.private to kp.public
            }
        } catch (e: Exception) {
            Log.i("ProtectedText", "StrongBox ECDH unavailable: ${e.javaClass.simpleName}")
        }
        gen.initialize(generateKeystoreSpec(KeyProperties.PURPOSE_AGREE_KEY, strongBox = false))
        val kp = gen.generateKeyPair()
        return kp.private to kp.public
    }

    /**
     * The alias is fixed, so generating again replaces the previous device key.
     */
    private fun generateKeystoreSpec(purposes: Int, strongBox: Boolean): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(ALIAS, purposes)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .apply { if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setIsStrongBoxBacked(true) }
            .build()

    private fun strongBoxAvailable(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)

    private fun keystoreSecurityLevel(): String {
        // KeyInfo security levels need API 31; every failure or unknown level reports "tee".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "tee"
        return try {
            val key = keystorePrivate() ?: return "tee"
            val factory = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
            val info = factory.getKeySpec(key, KeyInfo::class.java)
            when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
                else -> "tee"
            }
        } catch (e: Exception) {
            "tee"
        }
    }

    // -- Software (pre-API-31 fallback) --

    private fun softwarePair(context: Context): Pair<PrivateKey, PublicKey>? {
        val pkcs8 = Wrapping.get(context, PREFS, SOFTWARE_ENTRY) ?: return null
        return try {
            // The private key is rebuilt from the wrapped PKCS#8 bytes, but the public half comes
            // from the separate ".pub" entry.
            val priv = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
            // The public point is stored alongside the private key, in prefs.
            val encodedPoint = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("$SOFTWARE_ENTRY.pub", null) ?: return null
            // Any decode or key error yields null, and loadOrCreate then generates a new software
            // key, changing the device identity.
            priv to KeyEnvelope.publicFromUncompressed(Base64.decode(encodedPoint, Base64.NO_WRAP))
        } catch (e: Exception) {
            null
        }
    }

    private fun softwarePrivate(context: Context): PrivateKey? = softwarePair(context)?.first

    private fun generateSoftware(context: Context): Pair<PrivateKey, PublicKey> {
        val kp = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        // The private key is stored before the public point; if the second write fails,
        // softwarePair returns null and a later call regenerates both.
        Wrapping.put(context, PREFS, SOFTWARE_ENTRY, kp.private.encoded)
        Wrapping.write(context, PREFS) {
            it.putString(
                "$SOFTWARE_ENTRY.pub",
                Base64.encodeToString(KeyEnvelope.uncompressedFrom(kp.public), Base64.NO_WRAP),
            )
        }
        return kp.private to kp.public
    }
}
