/*
 * Sends one bearer-authorized JSON POST and returns the response text when the status is 200; any
 * other status throws ProtectedException. The error is picked by matching the body's "status"
 * field against each ProtectedError code, and only when nothing matches is it chosen from the HTTP
 * status.
 */
package org.evnevio.protectedtext

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * One authorized JSON POST to {baseUrl}/{path}, returning the response body.
 * A non-200 status maps to a ProtectedError taken from the body's "status" field,
 * falling back to the HTTP code. Bodies are not logged.
 */
internal object ActivationRequest {
    @Throws(IOException::class, ProtectedException::class)
    fun post(baseUrl: String, path: String, token: String, payload: String): String {
        // Trailing slashes are trimmed from the base, so a base ending in "/" and the path
        // "activate" are joined with a single slash.
        val conn = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Cache-Control", "no-store")
        conn.useCaches = false
        conn.doOutput = true
        conn.connectTimeout = 30_000
        conn.readTimeout = 60_000
        try {
            // Writing the body starts the request; responseCode then blocks until the server
            // answers or the 60-second read timeout fires.
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = if (code == 200) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // errorStream may be null, and then the text becomes empty instead of throwing.
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (code != 200) {
                // A body that is not JSON gives the default instead of throwing, so the HTTP code
                // can still decide the error.
                val status = runCatching { JSONObject(text).optString("status") }.getOrDefault("")
                throw ProtectedException(
                    ProtectedError.entries.find { it.code == status }
                        ?: when (code) {
                            401 -> ProtectedError.AUTH_REQUIRED
                            403 -> ProtectedError.INTEGRITY_REQUIRED
                            else -> ProtectedError.ERROR
                        },
                )
            }
            return text
        } finally {
            // Runs on success and on every throw, including the ProtectedException raised above.
            conn.disconnect()
        }
    }
}
