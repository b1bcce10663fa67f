package com.pribenex

/**
 * The backend calls the SDK makes. Every call throws an ApiError when it fails.
 */
interface Api {
    suspend fun activateCode(code: String, appId: AppId, packageName: String, device: DeviceInfo): ActivateCodeResult
    suspend fun exchangeToken(token: String, appId: AppId, packageName: String, device: DeviceInfo): ExchangeTokenResult
    suspend fun refreshToken(token: String): RefreshTokenResult
    suspend fun getEntitlement(accessToken: String): GetEntitlementResult
}
