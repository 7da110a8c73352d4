// Stand-in for the app's API server (apiBase), which cannot be had here. It is two things:
// - a sign-in service, which is not rebuilt: this only lets sign-in complete. GET /auth/google (what
//   the Custom Tab opens) redirects to <callback scheme>://auth?grant=<a grant it issued>;
//   POST /auth/native/exchange turns a grant it issued, once, into {token, web_token, user:{name}}
//   and answers 401 otherwise; POST /auth/native/revoke forgets the token.
// - the content licence server (package metadata, downloads, content keys, device registration,
//   v2 entitlement), whose stand-in always refuses: every /api/v2/protected/... request answers 401
//   {"status":"authRequired"} without a token it issued and 403 {"status":"notEntitled"} with one.
// A JDK HttpServer bound to 127.0.0.1 on a free port; started by the tests and the README start.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class ApiServerStandIn(private val callbackScheme: String, private val userName: String = "Reader") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val grants = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** "METHOD path" of every request received, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += "${exchange.requestMethod} $path"
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            path == "/auth/google" && exchange.requestMethod == "GET" -> {
                val grant = UUID.randomUUID().toString()
                grants += grant
                exchange.responseHeaders.add("Location", "$callbackScheme://auth?grant=$grant")
                exchange.sendResponseHeaders(302, -1)
            }
            path == "/auth/native/exchange" && exchange.requestMethod == "POST" -> {
                val grant = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("grant") }.getOrNull()
                if (grant == null || !grants.remove(grant)) return reply(exchange, 401, JSONObject().put("status", "authRequired"))
                val token = UUID.randomUUID().toString()
                tokens += token
                reply(exchange, 200, JSONObject().put("token", token).put("web_token", "web-" + UUID.randomUUID())
                    .put("user", JSONObject().put("name", userName)))
            }
            path == "/auth/native/revoke" && exchange.requestMethod == "POST" -> {
                tokens.remove(bearer)
                reply(exchange, 200, JSONObject())
            }
            path.startsWith("/api/v2/protected/") ->
                if (bearer != null && bearer in tokens) reply(exchange, 403, JSONObject().put("status", "notEntitled"))
                else reply(exchange, 401, JSONObject().put("status", "authRequired"))
            else -> reply(exchange, 404, JSONObject().put("status", "error"))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
