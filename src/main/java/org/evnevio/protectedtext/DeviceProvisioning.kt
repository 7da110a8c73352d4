/*
 * Registers this device with the server once and caches the server-assigned ID. ensureRegistered
 * returns a stored ID if there is one. Otherwise it reads the device public point and fetches a
 * server challenge. It then builds an attestation bound to both, posts the registration and
 * records the returned deviceId. The attestation prefers a Play Integrity token whose nonce
 * combines the challenge with the key digest; debuggable builds fall back to a development kind,
 * and other builds without a token fail.
 */
package org.evnevio.protectedtext

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Device registration: obtain a Play Integrity attestation bound to the device
 * key, then register the device with the server. Idempotent — a device already registered
 * returns its existing deviceId.
 */
object DeviceProvisioning {
    /** Ensures the current device is registered and returns its server deviceId. */
    fun ensureRegistered(context: Context, baseUrl: String, token: String): String {
        // Repeat calls return here without any network traffic. The ID is recorded only after
        // register succeeds, so a failure at any later step leaves nothing stored and the next
        // call starts again with a fresh challenge.
        DeviceIdentity.storedDeviceId(context)?.let { return it }
        val publicKey = DeviceIdentity.publicPoint(context)
        val challenge = fetchChallenge(baseUrl, token)
        // The challenge must be fetched first because it goes into both the Integrity nonce and
        // the attestation body.
        val attestation = attest(context, challenge, publicKey)
        val deviceId = register(context, baseUrl, token, publicKey, attestation)
        DeviceIdentity.recordDeviceId(context, deviceId)
        return deviceId
    }

    private fun fetchChallenge(baseUrl: String, token: String): String {
        val response = ActivationRequest.post(baseUrl, "api/v2/protected/devices/challenge", token, "{}")
        return JSONObject(response).getString("challenge")
    }

    private fun attest(context: Context, challenge: String, publicKey: ByteArray): JSONObject {
        val publicKeyHash = sha256Hex(publicKey)
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Only debuggable builds on an emulator skip Play Integrity. A debuggable physical device
        // still tries it and becomes a development device only if the token is null.
        val playIntegrityToken =
            if (debuggable && isEmulator()) null else tryPlayIntegrity(context, challenge, publicKey)
        return JSONObject().apply {
            if (playIntegrityToken != null) {
                put("kind", "play-integrity")
                put("token", playIntegrityToken)
            } else if (debuggable) {
                // Debuggable builds without a token register as development devices.
                put("kind", "development")
            } else {
                // Throwing here means register is never called and no deviceId is stored.
                throw ProtectedException(ProtectedError.INTEGRITY_REQUIRED)
            }
            put("challenge", challenge)
            put("publicKeyHash", publicKeyHash)
        }
    }

    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.PRODUCT.contains("sdk") ||
            Build.PRODUCT.contains("emulator") ||
            Build.MODEL.contains("sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.HARDWARE.contains("goldfish")

    /** Returns a Play Integrity token with nonce = challenge ‖ sha256(publicKey), or null. */
    private fun tryPlayIntegrity(context: Context, challenge: String, publicKey: ByteArray): String? =
        try {
            // The nonce is the UTF-8 challenge bytes followed by the 32-byte digest. For example,
            // a 16-byte challenge gives 48 bytes, which encode to 64 characters with no padding to
            // trim.
            val nonceBytes = challenge.toByteArray(Charsets.UTF_8) + sha256(publicKey)
            val nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_WRAP).trimEnd('=')
            val integrity = IntegrityManagerFactory.create(context)
            val response = Tasks.await(
                integrity.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build()),
            )
            response.token()
        } catch (e: Throwable) {
            Log.i("ProtectedText", "Play Integrity unavailable: ${e.javaClass.simpleName}")
            null
        }

    private fun register(
        context: Context,
        baseUrl: String,
        token: String,
        publicKey: ByteArray,
        attestation: JSONObject,
    ): String {
        val body = JSONObject()
            .put("platform", "android")
            .put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP))
            .put("securityLevel", DeviceIdentity.securityLevel(context))
            .put("attestation", attestation)
            .toString()
        val response = ActivationRequest.post(baseUrl, "api/v2/protected/devices", token, body)
        return JSONObject(response).getString("deviceId")
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest yields 64 characters.
     */
    private fun sha256Hex(bytes: ByteArray): String = sha256(bytes).joinToString("") { "%02x".format(it) }
}
