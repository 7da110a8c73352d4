/*
 * Activates a protected content package for this device. activate loads a stored token, fetches
 * the package metadata and checks the local activation record before downloading anything. For a
 * version not yet activated, it downloads the ciphertext to a cache temp file, checks its SHA-256
 * against the metadata, and asks for a key wrapped for this device and that digest. It validates
 * the package with the unwrapped key before installing, storing the envelope, recording the
 * activation and pruning other versions. Every HTTP call goes through open with a bearer token,
 * non-200 replies are mapped to ProtectedError by errorFor, and exceptions inside activate come
 * back as Result.Failed.
 */
package org.evnevio.protectedtext

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Downloads, verifies, and installs an entitled package, fetching its key wrapped for this device. */
class Activation(private val context: Context, private val baseUrl: String) {

    /**
     * With no stored token this returns Failed(AUTH_REQUIRED) before any network call.
     */
    fun activate(packageId: String): Result {
        val token = TokenStore.load(context) ?: return Result.Failed(ProtectedError.AUTH_REQUIRED)
        return try {
            val info = metadata(packageId, token)
            // The registry is asked about the version the server reports now, so a newer server
            // version is not treated as activated and leads to a fresh download.
            val state = ActivationRegistry.state(context, packageId, info.packageVersion)

            if (state is ActivationRegistry.State.Activated) {
                // An older install may still hold a raw key; replace it with the device-wrapped envelope.
                if (ContentKeys.isLegacyRawKey(context, packageId, info.packageVersion)) {
                    try {
                        migrateLegacyKey(packageId, info.packageVersion, token)
                    } catch (_: Exception) {
                        // A failed migration leaves the existing install as it is.
                    }
                }
                return Result.Activated(state.version)
            }

            val download = download(packageId, token)
            try {
                val digest = PackageStore.sha256(download)
                // Case is ignored, so upper- and lower-case hex digests match.
                if (!digest.equals(info.ciphertextSha256, ignoreCase = true)) {
                    throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
                }
                // Fetch and unwrap the key before touching the installed package.
                val blob = wrappedKey(packageId, info.packageVersion, digest, token)
                // The same response text is parsed here and stored below, so the saved envelope is
                // exactly what the server sent.
                val envelope = KeyEnvelope.parse(blob.toByteArray(Charsets.UTF_8))
                val key = DeviceIdentity.unwrap(context, envelope)
                try {
                    if (!PackageReader.validate(download, key)) {
                        throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
                    }
                } finally {
                    // The key bytes are zeroed whether validation passed or threw.
                    key.fill(0)
                }

                PackageStore.install(context, download, packageId, info.packageVersion)
                ContentKeys.storeEnvelope(context, blob.toByteArray(Charsets.UTF_8), packageId, info.packageVersion)
                // The activation is recorded only after the package and its envelope are stored,
                // so a failure in either step leaves no record for this version.
                ActivationRegistry.record(context, packageId, info.packageVersion)

                // Older versions are pruned only after the new one is recorded.
                PackageStore.installedVersions(context, packageId)
                    .filter { it != info.packageVersion }
                    .forEach { PackageStore.remove(context, packageId, it) }

                Result.Activated(info.packageVersion)
            } finally {
                // The temp download is deleted on every path out of this block, success or
                // failure.
                download.delete()
            }
        } catch (error: ProtectedException) {
            // A ProtectedException keeps its specific error code.
            Result.Failed(error.error)
        } catch (error: Exception) {
            // Any other exception, such as an IOException or a JSONException from a missing field,
            // is logged and reported as OFFLINE.
            Log.w("ProtectedText", "activation of $packageId failed: ${error.javaClass.simpleName}: ${error.message}")
            Result.Failed(ProtectedError.OFFLINE)
        }
    }

    /**
     * Replaces a legacy raw key of an installed package with the device-wrapped envelope,
     * after checking the fetched key against the stored ciphertext.
     */
    private fun migrateLegacyKey(packageId: String, version: Int, token: String) {
        val file = PackageStore.file(context, packageId, version)
        // The digest comes from the installed file, not from fresh metadata, so the fetched key is
        // bound to the ciphertext already on the device.
        val digest = PackageStore.sha256(file)
        val blob = wrappedKey(packageId, version, digest, token)
        val envelope = KeyEnvelope.parse(blob.toByteArray(Charsets.UTF_8))
        val key = DeviceIdentity.unwrap(context, envelope)
        try {
            if (!PackageReader.validate(file, key)) {
                throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
            }
            ContentKeys.storeEnvelope(context, blob.toByteArray(Charsets.UTF_8), packageId, version)
        } finally {
            key.fill(0)
        }
    }

    /**
     * Built by metadata, where schemaVersion defaults to 1 and bytes to 0 when the response lacks
     * them.
     */
    data class PackageInfo(
        val packageId: String,
        val packageVersion: Int,
        val schemaVersion: Int,
        val bytes: Long,
        val ciphertextSha256: String
    )

    sealed class Result {
        data class Activated(val version: Int) : Result()
        data class Failed(val error: ProtectedError) : Result()
    }

    private fun metadata(packageId: String, token: String): PackageInfo {
        val json = JSONObject(request("api/v2/protected/packages/${encode(packageId)}", "GET", token))
        return PackageInfo(
            packageId = json.getString("packageId"),
            packageVersion = json.getInt("packageVersion"),
            schemaVersion = json.optInt("schemaVersion", 1),
            bytes = json.optLong("bytes", 0L),
            ciphertextSha256 = json.getString("ciphertextSha256")
        )
    }

    private fun download(packageId: String, token: String): File {
        // open is used instead of request so the body can be streamed to a file rather than read
        // into a String.
        val connection = open("api/v2/protected/packages/${encode(packageId)}/download", "GET", token)
        connection.connect()
        if (connection.responseCode != 200) {
            throw ProtectedException(errorFor(connection.responseCode, readError(connection)))
        }
        val target = File.createTempFile("ptpkg", null, context.cacheDir)
        try {
            // The copy uses a 64 KiB buffer, and both streams are closed even when the copy
            // throws.
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it, 64 * 1024) } }
        } catch (e: Exception) {
            // A copy cut short never reaches the caller, so its partial file is deleted here.
            target.delete()
            throw e
        }
        return target
    }

    private fun wrappedKey(packageId: String, version: Int, digest: String, token: String): String {
        // The device is registered first so its id can be sent, and the server can wrap the key
        // for this device.
        val deviceId = DeviceProvisioning.ensureRegistered(context, baseUrl, token)
        val body = JSONObject()
            .put("ciphertextSha256", digest)
            .put("packageVersion", version)
            .put("deviceId", deviceId)
            .toString()
        val text = request("api/v2/protected/packages/${encode(packageId)}/key", "POST", token, body)
        val json = JSONObject(text)
        // A response carrying a raw key is rejected.
        if (json.has("key")) throw ProtectedException(ProtectedError.KEY_MISSING)
        return text
    }

    private fun open(path: String, method: String, token: String): HttpURLConnection {
        val url = URL("${baseUrl.trimEnd('/')}/$path")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            // Caching is turned off on the connection and also asked for through the Cache-Control
            // header.
            useCaches = false
            setRequestProperty("Cache-Control", "no-store")
            // The connect timeout is 30 seconds and the read timeout is 60 seconds; either can
            // throw, which activate reports as OFFLINE.
            connectTimeout = 30_000
            readTimeout = 60_000
        }
    }

    private fun request(path: String, method: String, token: String, body: String? = null): String {
        val connection = open(path, method, token)
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is written before responseCode is read, because reading the status sends
            // the request.
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        try {
            if (connection.responseCode != 200) {
                throw ProtectedException(errorFor(connection.responseCode, readError(connection)))
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null when there is no error stream or it cannot be read, so errorFor then falls back
     * to the HTTP status.
     */
    private fun readError(connection: HttpURLConnection): String? = try {
        connection.errorStream?.bufferedReader()?.use { it.readText() }
    } catch (_: Exception) {
        null
    }

    /** The body's machine status is authoritative; the HTTP code only backs it up. */
    private fun errorFor(status: Int, body: String?): ProtectedError {
        if (body != null) {
            val code = try {
                JSONObject(body).optString("status")
            } catch (_: Exception) {
                ""
            }
            // A known status code in the body wins even over a 500 HTTP status. A body that is not
            // JSON counts as carrying no status.
            ProtectedError.entries.firstOrNull { it.code == code }?.let { return it }
        }
        // For example, a 403 whose body names no known status gives NOT_ENTITLED.
        return when (status) {
            401 -> ProtectedError.AUTH_REQUIRED
            403 -> ProtectedError.NOT_ENTITLED
            404 -> ProtectedError.PACKAGE_MISSING
            409 -> ProtectedError.PACKAGE_CORRUPT
            else -> ProtectedError.ERROR
        }
    }

    /**
     * The id is form-encoded, so a space becomes "+" and a slash becomes "%2F", and each id stays
     * a single path segment.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
