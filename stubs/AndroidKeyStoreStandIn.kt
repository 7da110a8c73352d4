// Stand-in for the device's hardware keystore (the "AndroidKeyStore" JCA provider), which
// Robolectric does not have. Only what the app calls: the KeyStore (entries by alias), EC key pairs
// generated from a KeyGenParameterSpec (alias and curve taken from the spec, with a certificate
// carrying the pair's public key) and AES secret keys. Keys are ordinary software keys kept in
// memory; nothing here is hardware-backed. Registered by the tests and the README start.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore") {
    private class Entry(val key: Key, val chain: Array<Certificate>?)

    private val stored = ConcurrentHashMap<String, Entry>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "Spi", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", "Spi", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = EcPairs()
        })
        putService(object : Service(this, "KeyGenerator", "AES", "Spi", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeys()
        })
    }

    /** A certificate that only carries the public key of its pair. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking a signature, unlike the certificate the real keystore
         * issues for a pair, whose verify checks it.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String?) = Unit
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val entry = stored[alias] ?: return null
            return when (val key = entry.key) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, entry.chain)
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                else -> null
            }
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = stored[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.chain?.firstOrNull()
        /**
         * Gives the time of the call, not the time the entry was made as the real keystore does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (stored.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            stored[alias] = Entry(key, chain)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            stored.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = stored.containsKey(alias)
        override fun engineSize(): Int = stored.size
        override fun engineIsKeyEntry(alias: String): Boolean = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            stored.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private inner class EcPairs : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")

        /**
         * Only the alias, the curve or the key size is read from the spec; purposes, block modes,
         * paddings and authentication rules are ignored, so the keys serve any use, unlike the
         * real keystore, which refuses uses the spec did not authorise.
         */
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("not a KeyGenParameterSpec")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            stored[spec.keystoreAlias] = Entry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
            return pair
        }
    }

    private inner class AesKeys : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("not a KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val size = if (spec.keySize > 0) spec.keySize else 256
            // The key bytes are ordinary and readable through getEncoded, whereas real keystore
            // keys stay inside it and give no encoded form.
            val key = SecretKeySpec(ByteArray(size / 8).also { SecureRandom().nextBytes(it) }, "AES")
            stored[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    companion object {
        /** Registers a fresh, empty keystore (after the platform providers, so they stay the defaults). */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
