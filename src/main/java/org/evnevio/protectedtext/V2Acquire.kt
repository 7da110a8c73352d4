/*
 * Keeps a verified copy of one protected package on disk and refreshes it from the server when a
 * sign-in token is present. ensure reads the local ready copy and the token, fetches an index of
 * file paths with their SHA-256 digests, and then either reuses the local copy or downloads every
 * listed file into a staging folder. Staged files are filtered by allowed, hashed, marked READY,
 * moved into place and recorded in CURRENT through V2PackageStore. HTTP statuses and server error
 * bodies become ProtectedError values, and most failures fall back to the local copy when one
 * exists.
 */
package org.evnevio.protectedtext

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blob/index V2 acquisition over [HttpURLConnection]; mapping/seed payloads are never accepted.
 */
class V2Acquire(private val context: Context, private val baseUrl: String) {

    /**
     * nativePath is the absolute path of the fingerprint folder that holds the verified files.
     */
    data class Ready(val packageId: String, val fingerprint: String, val nativePath: String)

    sealed class Result {
        data class Ok(val ready: Ready) : Result()
        data class Failed(val error: ProtectedError) : Result()
    }

    fun ensure(packageId: String): Result {
        val local = V2PackageStore.localReady(context, packageId)
        val token = TokenStore.load(context)
        // With a local copy but no token the package opens without contacting the server; whenever
        // a token is present, the server is asked first.
        if (local != null && token.isNullOrEmpty()) return Result.Ok(local) // offline reopen
        if (token.isNullOrEmpty()) return Result.Failed(ProtectedError.AUTH_REQUIRED)
        return try {
            val index = fetchIndex(packageId, token)
            val fp = index.getString("fingerprint").lowercase()
            // The fingerprint names folders under the package directory, so only a SHA-256 hex
            // digest is taken; anything else could point outside it.
            if (!fp.matches(Regex("[0-9a-f]{64}"))) throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
            val files = index.getJSONArray("files")
            val nativeDir = V2PackageStore.readyDir(context, packageId, fp)
            // The local copy is reused only when CURRENT already names this fingerprint and every
            // listed file on disk still hashes to the index value; any changed or missing file
            // forces a full download.
            if (local != null && local.fingerprint == fp && hashesMatch(nativeDir, files)) {
                Result.Ok(local)
            } else {
                val ready = downloadAll(packageId, token, fp, files)
                Result.Ok(ready)
            }
        } catch (e: ProtectedException) {
            // Being offline or no longer entitled keeps an existing copy usable, while other
            // errors such as AUTH_REQUIRED or PACKAGE_CORRUPT are reported even when a copy
            // exists.
            if (local != null && (e.error == ProtectedError.OFFLINE || e.error == ProtectedError.NOT_ENTITLED)) {
                Result.Ok(local)
            } else {
                Result.Failed(e.error)
            }
        } catch (_: Exception) {
            if (local != null) Result.Ok(local) else Result.Failed(ProtectedError.OFFLINE)
        }
    }

    private fun fetchIndex(packageId: String, token: String): JSONObject {
        val c = get(apiUrl("api/v2/protected/packages/${enc(packageId)}/v2"), token)
        val status = c.responseCode
        // The error stream can be null, which gives an empty body; throwStatus then maps any
        // unlisted status to OFFLINE because an empty body is not JSON.
        val body = (if (status in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        throwStatus(status, body)
        return JSONObject(body)
    }

    private fun downloadAll(packageId: String, token: String, fp: String, files: JSONArray): Ready {
        val pkgDir = V2PackageStore.packageDir(context, packageId)
        pkgDir.mkdirs()
        // All files land in a fresh <fp>.partial folder first, so the ready folder is only
        // replaced after every file has been downloaded and verified.
        val partial = File(pkgDir, "$fp.partial")
        if (partial.exists()) partial.deleteRecursively()
        File(partial, "fonts").mkdirs()

        for (i in 0 until files.length()) {
            val f = files.getJSONObject(i)
            val path = f.getString("path")
            val expected = f.getString("sha256").lowercase()
            // A disallowed path aborts the whole download as PACKAGE_CORRUPT before any file is
            // created for it.
            if (!allowed(path)) throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
            val dest = File(partial, path)
            dest.parentFile?.mkdirs()
            downloadFile(packageId, token, path, dest)
            if (PackageStore.sha256(dest) != expected) {
                throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
            }
        }
        // A second full pass re-hashes every file once all downloads have finished.
        verifyTree(partial, files)
        // READY holds the fingerprint, which V2PackageStore.isReady compares when the copy is
        // reopened.
        File(partial, "READY").writeText("$fp\n")

        val ready = V2PackageStore.readyDir(context, packageId, fp)
        if (ready.exists()) ready.deleteRecursively()
        // If the rename fails, the tree is copied over and the staging folder is removed instead.
        if (!partial.renameTo(ready)) {
            partial.copyRecursively(ready, overwrite = true)
            partial.deleteRecursively()
        }
        // CURRENT is written under a temporary name first and then renamed over the old pointer,
        // so it is replaced in one step.
        val cur = File(pkgDir, "CURRENT.tmp")
        cur.writeText("$fp\n")
        cur.renameTo(File(pkgDir, "CURRENT"))
        // Cleanup keeps only the new fingerprint folder, CURRENT and staging folders; older
        // fingerprint folders and any other entries are deleted.
        pkgDir.listFiles()?.forEach { entry ->
            if (entry.name != fp && entry.name != "CURRENT" &&
                !entry.name.endsWith(".partial")
            ) entry.deleteRecursively()
        }
        return Ready(packageId, fp, ready.absolutePath)
    }

    private fun downloadFile(packageId: String, token: String, rel: String, dest: File) {
        // The relative path travels as a query parameter, so its slashes are encoded too:
        // fonts/a.woff2 becomes fonts%2Fa.woff2.
        val enc = URLEncoder.encode(rel, "UTF-8")
        val c = get(
            apiUrl("api/v2/protected/packages/${enc(packageId)}/v2/file?path=$enc"),
            token,
        )
        val status = c.responseCode
        if (status !in 200..299) {
            val body = c.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            throwStatus(status, body)
        }
        // The body is streamed straight into dest; the caller checks its hash afterwards.
        c.inputStream.use { inp -> dest.outputStream().use { out -> inp.copyTo(out) } }
    }

    private fun hashesMatch(dir: File, files: JSONArray): Boolean {
        return try {
            verifyTree(dir, files)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun verifyTree(dir: File, files: JSONArray) {
        for (i in 0 until files.length()) {
            val f = files.getJSONObject(i)
            val path = f.getString("path")
            val expected = f.getString("sha256").lowercase()
            if (!allowed(path)) throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
            if (PackageStore.sha256(File(dir, path)) != expected) {
                throw ProtectedException(ProtectedError.PACKAGE_CORRUPT)
            }
        }
    }

    /**
     * Paths containing .., starting with a slash, or containing mapping or seed in any case are
     * rejected first; after that only manifest.json, segments.json, PNGs under assets/diagrams/
     * and .woff2 fonts without noperturb pass. For example, fonts/a.woff2 passes, while
     * Fonts/a.woff2 and fonts/Seed.woff2 fail.
     */
    private fun allowed(path: String): Boolean {
        val lower = path.lowercase()
        if (path.contains("..") || path.startsWith("/") || lower.contains("mapping") || lower.contains("seed")) {
            return false
        }
        if (path == "manifest.json" || path == "segments.json") return true
        if (path.startsWith("assets/diagrams/") && path.endsWith(".png")) return true
        if (path.startsWith("fonts/") && path.endsWith(".woff2") && !path.contains("noperturb")) return true
        return false
    }

    /**
     * Requests carry the bearer token and bypass caches; the read timeout is 600 000 ms, ten
     * minutes, against 30 seconds for connecting.
     */
    private fun get(url: URL, token: String): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Cache-Control", "no-store")
            useCaches = false
            connectTimeout = 30_000
            readTimeout = 600_000
        }

    /**
     * Trailing slashes on baseUrl are trimmed, so joining it with the path gives exactly one
     * slash.
     */
    private fun apiUrl(path: String): URL = URL("${baseUrl.trimEnd('/')}/$path")

    private fun throwStatus(status: Int, body: String) {
        if (status in 200..299) return
        when (status) {
            401 -> throw ProtectedException(ProtectedError.AUTH_REQUIRED)
            403 -> throw ProtectedException(ProtectedError.NOT_ENTITLED)
            404 -> throw ProtectedException(ProtectedError.PACKAGE_MISSING)
            else -> {
                val err = runCatching { JSONObject(body).optString("status") }.getOrNull()
                throw ProtectedException(
                    ProtectedError.entries.find { it.code == err } ?: ProtectedError.OFFLINE,
                )
            }
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
