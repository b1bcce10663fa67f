// Stand-in for the SDK's backend, which can't be had here: an HTTP server on 127.0.0.1 that
// answers the four calls DefaultApi makes and keeps the tokens it issued. As the licence server it
// refuses every activation code, and every entitlement it reports is unpaid.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BackendServer(private val accessTokenLifetimeSeconds: Long = 3600) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // Access token -> its exp, in seconds since the epoch.
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    /**
     * The base URL to hand to PribeNex.initialize.
     */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1"

    init {
        handle("activate-code") { 403 to JSONObject().put("error", "invalid code") }
        handle("exchange-token") { exchange ->
            if (body(exchange).optString("token").isEmpty()) 400 to JSONObject().put("error", "token is required")
            else 200 to JSONObject().put("accessToken", issueAccessToken()).put("refreshToken", issueRefreshToken())
        }
        handle("refresh-token") { exchange ->
            if (body(exchange).optString("token") in refreshTokens) 200 to JSONObject().put("accessToken", issueAccessToken())
            else 410 to JSONObject().put("error", "unknown refresh token")
        }
        handle("entitlement") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val exp = accessTokens[token]
            if (exp != null && exp > System.currentTimeMillis() / 1000) 200 to JSONObject().put("active", false)
            else 401 to JSONObject().put("error", "invalid access token")
        }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(call: String, answer: (HttpExchange) -> Pair<Int, JSONObject>) {
        server.createContext("/api/v1/$call") { exchange ->
            val (code, json) = answer(exchange)
            println("backend: ${exchange.requestMethod} /$call -> $code")
            val bytes = json.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun body(exchange: HttpExchange): JSONObject =
        JSONObject(exchange.requestBody.bufferedReader().readText().ifEmpty { "{}" })

    /**
     * A JWT with no signature whose payload carries exp.
     */
    private fun issueAccessToken(): String {
        val exp = System.currentTimeMillis() / 1000 + accessTokenLifetimeSeconds
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(JSONObject().put("jti", UUID.randomUUID().toString()).put("exp", exp).toString().toByteArray())
        return "$header.$payload.".also { accessTokens[it] = exp }
    }

    private fun issueRefreshToken(): String = UUID.randomUUID().toString().also { refreshTokens.add(it) }
}
