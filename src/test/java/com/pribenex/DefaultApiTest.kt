/*
 * Runs DefaultApi against a local HttpServer whose status and body each test sets. The tests check
 * how status codes, missing fields, bad JSON, bad codes and unreachable hosts become ApiError
 * values.
 */
package com.pribenex

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DefaultApiTest {
    private var status = 200
    private var body = "{}"
    /**
     * Port 0 picks a free loopback port. Every path gets the current status and body.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Built from the port the server actually bound.
     */
    private val api = DefaultApi("http://127.0.0.1:${server.address.port}")
    private val device = DeviceInfo("15", 35, "model", "maker")

    @After
    fun stop() = server.stop(0)

    /**
     * Returns the ApiError thrown, or null if the call succeeds; other exceptions propagate.
     */
    private fun error(call: suspend () -> Any): ApiError? =
        try {
            runBlocking { call() }
            null
        } catch (e: ApiError) {
            e
        }

    @Test
    fun statusCodesMapToErrors() {
        // 400 has no mapping of its own, so it becomes Unknown.
        val expected = mapOf(
            401 to ApiError.Unauthorized, 403 to ApiError.Forbidden, 404 to ApiError.NotFound, 410 to ApiError.Gone,
            429 to ApiError.TooManyRequests, 503 to ApiError.ServerError, 400 to ApiError.Unknown
        )
        for ((code, error) in expected) {
            status = code
            assertEquals("$code", error, error { api.getEntitlement("token") })
        }
    }

    @Test
    fun missingFieldsAndBadRequests() {
        // The body lacks a refresh token. exchangeToken rejects it, refreshToken accepts it with a
        // null refreshToken, and getEntitlement finds its own fields missing.
        body = """{"accessToken":"access"}"""
        assertEquals(ApiError.MissingRequiredFields, error { api.exchangeToken("token", AppId("app"), "app.package", device) })
        assertNull(runBlocking { api.refreshToken("refresh") }.refreshToken)
        assertEquals(ApiError.MissingRequiredFields, error { api.getEntitlement("token") })
        body = "not json"
        assertEquals(ApiError.InvalidJson, error { api.getEntitlement("token") })
        // The body is still "not json", yet the error is InvalidCode, so the empty code is
        // rejected before any response is parsed.
        assertEquals(ApiError.InvalidCode, error { api.activateCode("", AppId("app"), "app.package", device) })
        // Nothing listens on port 1; the failed connection maps to Unknown.
        assertEquals(ApiError.Unknown, error { DefaultApi("http://127.0.0.1:1").getEntitlement("token") })
    }
}
