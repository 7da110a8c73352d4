package org.evnevio.protectedtext

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Native Google sign-in. A Custom Tab runs the provider sign-in, then hands
 * back a one-time grant on the app's scheme. The grant is exchanged here for
 * the App Token (kept in TokenStore) and a web token.
 */
class NativeAuth(private val context: Context, private val baseUrl: String, private val scheme: String) {
    private var pendingVerifier: String? = null

    val isSignedIn: Boolean get() = TokenStore.load(context) != null

    /** Fire-and-forget revoke of this device's App Token, then clear locally. */
    fun signOut() {
        val token = TokenStore.load(context)
        if (token != null) {
            Thread {
                try {
                    val c = (URL("$baseUrl/auth/native/revoke").openConnection() as HttpURLConnection)
                    c.requestMethod = "POST"
                    c.setRequestProperty("Authorization", "Bearer $token")
                    c.connectTimeout = 10000
                    c.responseCode
                    c.disconnect()
                } catch (_: Exception) {
                } // best-effort
            }.start()
        }
        TokenStore.clear(context)
    }

    /** Open the provider sign-in in a Custom Tab with a fresh PKCE challenge. */
    fun start(activity: Activity) {
        val verifier = randomVerifier()
        pendingVerifier = verifier
        val challenge =
            MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.UTF_8))
                .joinToString("") { "".format(it) }
        val uri =
            Uri.parse("$baseUrl/auth/google").buildUpon()
                .appendQueryParameter("native", "1")
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("challenge", challenge)
                .build()
        CustomTabsIntent.Builder().setShowTitle(false).setUrlBarHidingEnabled(true).build()
            .launchUrl(activity, uri)
    }

    /**
     * The grant callback arrived. Exchange it for the App + web tokens.
     * Returns (error, webToken, userName).
     */
    fun handleCallback(uri: Uri): Triple<ProtectedError?, String?, String?> {
        if (uri.scheme != scheme) return Triple(ProtectedError.AUTH_REQUIRED, null, null)
        val grant = uri.getQueryParameter("grant") ?: return Triple(ProtectedError.AUTH_REQUIRED, null, null)
        val verifier = pendingVerifier ?: return Triple(ProtectedError.AUTH_REQUIRED, null, null)
        pendingVerifier = null
        return exchange(grant, verifier)
    }

    /** POST the grant + PKCE verifier; returns (error, webToken?, userName?). Blocking network call. */
    private fun exchange(
        grant: String,
        verifier: String,
    ): Triple<ProtectedError?, String?, String?> {
        return try {
            val conn =
                URL("$baseUrl/auth/native/exchange").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            conn.outputStream.use {
                it.write(
                    JSONObject().put("grant", grant).put("verifier", verifier)
                        .put("platform", "android").put("device", Build.MODEL)
                        .toString().toByteArray(Charsets.UTF_8),
                )
            }
            if (conn.responseCode != 200) {
                Log.w("NativeAuth", "exchange failed status=${conn.responseCode}")
                return Triple(ProtectedError.AUTH_REQUIRED, null, null)
            }
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)
            val appToken = json.optString("token")
            val webToken = json.optString("web_token")
            if (appToken.isEmpty() || webToken.isEmpty()) {
                return Triple(ProtectedError.AUTH_REQUIRED, null, null)
            }
            TokenStore.store(context, appToken)
            Triple(null, webToken, json.optJSONObject("user")?.optString("name") ?: "")
        } catch (_: Exception) {
            Triple(ProtectedError.OFFLINE, null, null)
        }
    }

    /** PKCE verifier: 32 random bytes, base64url with no padding. */
    private fun randomVerifier(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
