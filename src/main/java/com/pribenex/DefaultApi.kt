/*
 * Implements Api over plain HTTP: each public method checks its input, builds a JSON body or
 * headers and calls sendRequest, which runs the blocking HttpURLConnection work on Dispatchers.IO.
 * validateResponse maps the status code to an ApiError before any body is read. The caller then
 * parses the returned text into its result type. Parse failures other than ApiError become
 * ApiError.InvalidJson. The only state is the immutable baseUrl, so instances hold no per-call
 * data between requests.
 */
package com.pribenex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Each endpoint URL is baseUrl plus a fixed path such as "/activate-code", so baseUrl should not
 * end with a slash.
 */
class DefaultApi(
    private val baseUrl: String = "https://sdk-backend.example/api/v1"
) : Api {

    // MARK: - HTTP Helper

    private suspend fun sendRequest(
        urlString: String,
        method: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null
    ): String = withContext(Dispatchers.IO) {
        // Failures while connecting, writing or reading that surface as IOException are reported
        // as ApiError.Unknown, which hides the underlying cause from callers.
        try {
            val url = try {
                URL(urlString)
            } catch (e: MalformedURLException) {
                throw ApiError.Unknown
            }

            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Both timeouts are in milliseconds, so connect and read each get 15 seconds.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.instanceFollowRedirects = true

            // Set headers
            headers.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }

            // Set body if provided
            if (body != null && method.uppercase() in listOf("POST", "PUT", "PATCH")) {
                connection.doOutput = true
                // A Content-Type already set from the headers map wins, and JSON is only the
                // fallback.
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "application/json")
                }
                // Opening outputStream sends the request line and headers, so all headers must be
                // set above this point; use closes the writer and stream.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
            }

            try {
                // Reading responseCode waits for the server's status line, and the status is
                // validated before the body is read, so error statuses throw without reading their
                // body.
                val responseCode = connection.responseCode
                validateResponse(responseCode)

                // Read response
                if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }?.bufferedReader()?.use { it.readText() } ?: ""
            } finally {
                // The connection is released whether reading succeeds or validateResponse throws.
                connection.disconnect()
            }
        } catch (e: IOException) {
            throw ApiError.Unknown
        }
    }

    // MARK: - Response Validation

    private fun validateResponse(responseCode: Int) {
        // Codes without their own case, for example 400 or a 3xx left after redirects, become
        // Unknown.
        when {
            responseCode in 200..299 -> {} // success
            responseCode == 401 -> throw ApiError.Unauthorized
            responseCode == 403 -> throw ApiError.Forbidden
            responseCode == 404 -> throw ApiError.NotFound
            responseCode == 410 -> throw ApiError.Gone
            responseCode == 429 -> throw ApiError.TooManyRequests
            responseCode in 500..599 -> throw ApiError.ServerError
            else -> throw ApiError.Unknown
        }
    }

    // MARK: - API Methods

    @Throws(JSONException::class)
    override suspend fun activateCode(
        code: String,
        appId: AppId,
        packageName: String,
        device: DeviceInfo
    ): ActivateCodeResult {
        // An empty code is rejected before any network call.
        if (code.isEmpty()) throw ApiError.InvalidCode

        val urlString = "$baseUrl/activate-code"
        val bodyJson = JSONObject().apply {
            put("code", code)
            put("appId", appId.string)
            put("platform", JSONObject().apply {
                put("android", JSONObject().apply {
                    put("packageName", packageName)
                    put("device", JSONObject().apply {
                        put("versionRelease", device.versionRelease)
                        put("versionSdk", device.versionSdk)
                        put("manufacturer", device.manufacturer)
                        put("model", device.model)
                        // androidId is added only when present, so a null value omits the key
                        // rather than sending JSON null.
                        device.androidId?.let { put("androidId", it) }
                    })
                })
            })
        }

        val headers = mapOf("Content-Type" to "application/json")
        val response = sendRequest(urlString, "POST", headers, bodyJson.toString())

        // ApiError is rethrown as-is so MissingRequiredFields is not turned into InvalidJson by
        // the general catch below.
        return try {
            val json = JSONObject(response)
            // optString returns an empty string for an absent key, so a missing token and an empty
            // token both fail the check below.
            val accessToken = json.optString("accessToken")
            val refreshToken = json.optString("refreshToken")
            if (accessToken.isEmpty() || refreshToken.isEmpty()) {
                throw ApiError.MissingRequiredFields
            }
            ActivateCodeResult(accessToken = accessToken, refreshToken = refreshToken)
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.InvalidJson
        }
    }

    @Throws(JSONException::class)
    override suspend fun exchangeToken(
        token: String,
        appId: AppId,
        packageName: String,
        device: DeviceInfo
    ): ExchangeTokenResult {
        if (token.isEmpty()) throw ApiError.InvalidToken

        val urlString = "$baseUrl/exchange-token"
        val bodyJson = JSONObject().apply {
            put("token", token)
            put("appId", appId.string)
            put("platform", JSONObject().apply {
                put("android", JSONObject().apply {
                    put("packageName", packageName)
                    put("device", JSONObject().apply {
                        put("versionRelease", device.versionRelease)
                        put("versionSdk", device.versionSdk)
                        // Unlike activateCode, this body sends only versionRelease, versionSdk and
                        // model for the device.
                        put("model", device.model)
                    })
                })
            })
        }

        val headers = mapOf("Content-Type" to "application/json")
        val response = sendRequest(urlString, "POST", headers, bodyJson.toString())

        return try {
            val json = JSONObject(response)
            val accessToken = json.optString("accessToken")
            val refreshToken = json.optString("refreshToken")
            if (accessToken.isEmpty() || refreshToken.isEmpty()) {
                throw ApiError.MissingRequiredFields
            }
            ExchangeTokenResult(accessToken = accessToken, refreshToken = refreshToken)
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.InvalidJson
        }
    }

    override suspend fun refreshToken(token: String): RefreshTokenResult {
        if (token.isEmpty()) throw ApiError.InvalidToken

        val urlString = "$baseUrl/refresh-token"
        val bodyJson = JSONObject().apply {
            put("token", token)
        }

        val headers = mapOf("Content-Type" to "application/json")
        val response = sendRequest(urlString, "POST", headers, bodyJson.toString())

        return try {
            val json = JSONObject(response)
            val accessToken = json.optString("accessToken")
            // Only accessToken is required here; the refresh token is optional in this response.
            if (accessToken.isEmpty()) {
                throw ApiError.MissingRequiredFields
            }
            RefreshTokenResult(
                accessToken = accessToken,
                // isNull is true for a missing key too, so an omitted refresh token gives null.
                refreshToken = if (json.isNull("refreshToken")) null else json.getString("refreshToken"),
                revoked = json.optBoolean("revoked", false)
            )
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.InvalidJson
        }
    }

    override suspend fun getEntitlement(accessToken: String): GetEntitlementResult {
        if (accessToken.isEmpty()) throw ApiError.InvalidToken

        val urlString = "$baseUrl/entitlement"
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Authorization" to "Bearer $accessToken"
        )

        // GET sends no body, so the access token travels only in the Bearer Authorization header.
        val response = sendRequest(urlString, "GET", headers)

        return try {
            val json = JSONObject(response)
            // The key must be present, but optBoolean below still falls back to false if its value
            // cannot be read as a boolean.
            if (!json.has("active")) {
                throw ApiError.MissingRequiredFields
            }
            GetEntitlementResult(
                active = json.optBoolean("active", false)
            )
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.InvalidJson
        }
    }
}
