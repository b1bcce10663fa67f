/*
 * Runs the real auth, entitlement and activation managers over SharedPreferences storage, with
 * FakeApi as the backend. The tests cover the four activation outcomes, the five-minute refresh
 * margin, unreadable tokens, and which refresh failures wipe the credentials.
 */
package com.pribenex

import android.content.Context
import com.pribenex.activation.ActivationState
import com.pribenex.activation.DefaultActivationManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

/**
 * A JWT-shaped access token that expires secondsLeft from now.
 */
fun jwt(secondsLeft: Long): String {
    val payload = JSONObject().put("exp", System.currentTimeMillis() / 1000 + secondsLeft).put("sub", "??>>")
    // Header and signature are fixed because only the payload is read. The payload uses the URL
    // alphabet without padding, which extractExpiration converts and re-pads.
    return "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().toByteArray()) + ".sig"
}

/**
 * The backend as each test sets it, paid cases included.
 */
class FakeApi : Api {
    var acceptCode = false
    var paid = false
    /**
     * By default the refresh returns a fresh token and no new refresh token.
     */
    var refresh: () -> RefreshTokenResult = { RefreshTokenResult(jwt(3600), null, false) }
    var entitlementCalls = 0

    /**
     * A rejected code throws Forbidden, which activation turns into Failure.
     */
    override suspend fun activateCode(code: String, appId: AppId, packageName: String, device: DeviceInfo) =
        if (acceptCode) ActivateCodeResult(jwt(3600), "refresh") else throw ApiError.Forbidden

    override suspend fun exchangeToken(token: String, appId: AppId, packageName: String, device: DeviceInfo) =
        ExchangeTokenResult(jwt(3600), "refresh")

    override suspend fun refreshToken(token: String) = refresh()

    override suspend fun getEntitlement(accessToken: String): GetEntitlementResult {
        // Counted so a test can prove that a path made no backend entitlement call.
        entitlementCalls++
        return GetEntitlementResult(paid)
    }
}

@RunWith(RobolectricTestRunner::class)
class ManagersTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
    private val api = FakeApi()
    private val authStorage = DefaultAuthStorage(prefs)
    /**
     * Both managers share this authManager, so tokens stored by activation are the ones the
     * entitlement checks use.
     */
    private val authManager = DefaultAuthManager(null, api, authStorage)
    private val entitlementManager = DefaultEntitlementManager(null, DefaultEntitlementStorage(prefs), authManager, api)
    private val device = DeviceInfo("15", 35, "model", "maker")

    /**
     * A new activation manager for each call, over the same shared managers and storage.
     */
    private fun activate() =
        runBlocking { DefaultActivationManager(null, AppId("app"), authManager, entitlementManager).activate("CODE", "app.package", device) }

    private fun signIn(accessToken: String) = runBlocking {
        authStorage.setAccessToken(accessToken)
        authStorage.setRefreshToken("refresh")
    }

    @Test
    fun activationOutcomes() {
        assertEquals(ActivationState.Failure, activate())
        api.acceptCode = true
        // The code is accepted but not paid, so the refreshed entitlement is Inactive.
        assertEquals(ActivationState.Inactive, activate())
        api.paid = true
        assertEquals(ActivationState.Success, activate())
        val calls = api.entitlementCalls
        api.acceptCode = false
        // The code is now rejected, yet the stored entitlement is Active. activate returns Active,
        // and the unchanged call count shows it never asked the backend.
        assertEquals(ActivationState.Active, activate())
        assertEquals(calls, api.entitlementCalls)
    }

    @Test
    fun accessTokenIsRefreshedWithinFiveMinutesOfExpiry() = runBlocking {
        // 301 seconds left is outside the 300-second margin, so the stored token is returned
        // unchanged.
        val fresh = jwt(301)
        signIn(fresh)
        assertEquals(AccessTokenResult.Valid(fresh), authManager.accessToken())
        val renewed = jwt(3600)
        api.refresh = { RefreshTokenResult(renewed, null, false) }
        // 299 seconds left is inside the margin, so the token is refreshed. Because the refresh
        // returns no new refresh token, the stored "refresh" is kept.
        signIn(jwt(299))
        assertEquals(AccessTokenResult.Valid(renewed), authManager.accessToken())
        assertEquals(renewed, authStorage.getAccessToken())
        assertEquals("refresh", authStorage.getRefreshToken())

        // A token without a readable exp gives None.
        signIn("not.a-jwt")
        assertEquals(AccessTokenResult.None, authManager.accessToken())
    }

    @Test
    fun deadRefreshTokensWipeTheCredentialsAndOtherErrorsKeepThem() = runBlocking {
        for (dead in listOf<() -> RefreshTokenResult>(
            { throw ApiError.Gone }, { throw ApiError.NotFound }, { RefreshTokenResult("", null, true) }
        )) {
            // jwt(0) is already expired, so accessToken always tries a refresh.
            signIn(jwt(0))
            api.refresh = dead
            // Gone, NotFound and a revoked result each give Revoked and clear both tokens.
            assertEquals(AccessTokenResult.Revoked, authManager.accessToken())
            assertNull(authStorage.getAccessToken())
            assertNull(authStorage.getRefreshToken())
        }
        signIn(jwt(0))
        api.refresh = { throw ApiError.ServerError }
        // A server error propagates from accessToken, and the refresh token stays stored.
        assertThrows(ApiError.ServerError::class.java) { runBlocking { authManager.accessToken() } }
        assertEquals("refresh", authStorage.getRefreshToken())
        // The entitlement check reports the failure as Grace.
        assertEquals(EntitlementResult.Grace, entitlementManager.refresh())
    }
}
