/*
 * Suspending store for the SDK's access token and refresh token, with clear.
 */
package com.pribenex

interface AuthStorage {
    suspend fun setAccessToken(accessToken: String)
    suspend fun setRefreshToken(refreshToken: String)
    suspend fun getAccessToken(): String?
    suspend fun getRefreshToken(): String?
    suspend fun clear()
}
