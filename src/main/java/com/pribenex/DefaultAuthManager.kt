/*
 * Keeps an access and refresh token pair for the API. Activation or token exchange calls the API
 * and stores both returned tokens. accessToken() reads the stored access token and gets its expiry
 * from extractExpiration; it returns the token while more than the refresh margin remains, and
 * otherwise refreshes it with the stored refresh token. A revoked refresh response, or a Gone or
 * NotFound ApiError, clears storage and yields Revoked, while any other failure is rethrown to the
 * caller.
 */
package com.pribenex

import android.util.Base64
import java.util.Date

internal class DefaultAuthManager(
    private val logger: Logger?,
    private val api: Api,
    private val storage: AuthStorage,
    // Decodes the Base64 payload of the access token; defaults to Android's Base64.
    private val base64Decoder: (String) -> ByteArray = { Base64.decode(it, Base64.DEFAULT) }
) : AuthManager {

    private companion object {
        // Tokens expiring within this many milliseconds are refreshed
        const val accessTokenRefreshMargin = 300000
    }

    override suspend fun activate(
        code: String,
        appId: AppId,
        packageName: String,
        device: DeviceInfo
    ) {
        val response = api.activateCode(
            code = code,
            appId = appId,
            packageName = packageName,
            device = device
        )
        storage.setAccessToken(response.accessToken)
        storage.setRefreshToken(response.refreshToken)
    }

    override suspend fun exchange(
        token: String,
        appId: AppId,
        packageName: String,
        device: DeviceInfo
    ) {
        val response = api.exchangeToken(
            token = token,
            appId = appId,
            packageName = packageName,
            device = device
        )
        storage.setAccessToken(response.accessToken)
        storage.setRefreshToken(response.refreshToken)
    }

    override suspend fun authenticated(): Boolean = storage.getAccessToken() != null

    override suspend fun accessToken(): AccessTokenResult {
        val token = storage.getAccessToken() ?: return AccessTokenResult.None
        // A token whose expiry cannot be extracted yields None rather than triggering a refresh.
        val tokenExpiration = extractExpiration(base64Decoder, token) ?: return AccessTokenResult.None
        val timeNow = Date()

        // For example, a token expiring at 1,000,000 ms is returned as Valid only while now is
        // below 700,000 ms.
        return if (timeNow.time < tokenExpiration.time - accessTokenRefreshMargin) {
            AccessTokenResult.Valid(token)
        } else {
            refreshAccessToken()
        }
    }

    private suspend fun refreshAccessToken(): AccessTokenResult {
        return try {
            val token = storage.getRefreshToken() ?: return AccessTokenResult.None
            val response = api.refreshToken(token)
            if (response.revoked) {
                reset()
                AccessTokenResult.Revoked
            } else {
                storage.setAccessToken(response.accessToken)
                // The stored refresh token is replaced only when the response carries a new one;
                // otherwise the previous one is kept.
                response.refreshToken?.let { t -> storage.setRefreshToken(t) }
                AccessTokenResult.Valid(response.accessToken)
            }
        } catch (e: Exception) {
            // Only these two errors count as revocation and wipe the stored tokens; every other
            // exception propagates unchanged.
            if (e is ApiError && e in listOf(ApiError.Gone, ApiError.NotFound)) {
                logger?.error("refreshTokens: Refresh token is no longer valid (gone or revoked).")
                reset()
                AccessTokenResult.Revoked
            } else {
                throw e
            }
        }
    }

    override suspend fun reset() {
        storage.clear()
    }
}
