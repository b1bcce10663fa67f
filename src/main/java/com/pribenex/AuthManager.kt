package com.pribenex

/**
 * Holds the SDK's credentials: obtains them by activation code or token exchange and keeps the
 * access token fresh.
 */
interface AuthManager {
    suspend fun activate(code: String, appId: AppId, packageName: String, device: DeviceInfo)
    suspend fun exchange(token: String, appId: AppId, packageName: String, device: DeviceInfo)
    suspend fun authenticated(): Boolean
    suspend fun accessToken(): AccessTokenResult
    suspend fun reset()
}
