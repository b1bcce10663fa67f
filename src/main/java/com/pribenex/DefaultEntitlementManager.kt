/*
 * Works out whether the authenticated user is entitled. When the user is not signed in it returns
 * None. Otherwise it either reads the cached status from storage or, on refresh, gets an access
 * token, asks the api and writes the answer back to storage. A revoked token clears storage. Gone
 * or NotFound clears storage, resets auth and rethrows. Any other failure yields Grace and leaves
 * storage as it was. watchStatus passes on storage's flow, so writes made in refresh reach its
 * collectors.
 */
package com.pribenex

import kotlinx.coroutines.flow.Flow

class DefaultEntitlementManager(
    private val logger: Logger?,
    private val storage: EntitlementStorage,
    private val authManager: AuthManager,
    private val api: Api
) : EntitlementManager {
    
    /**
     * With refresh false no network call is made, and the result mirrors the last stored status;
     * if nothing is stored the result is None, not Inactive.
     */
    override suspend fun entitlements(refresh: Boolean): EntitlementResult {
        if (!authManager.authenticated()) {
            return EntitlementResult.None
        }

        if (refresh) {
            return this.refresh()
        }

        val status = storage.getStatus()
        return when (status) {
            EntitlementStatus.Active -> EntitlementResult.Status(EntitlementStatus.Active)
            EntitlementStatus.Inactive -> EntitlementResult.Status(EntitlementStatus.Inactive)
            EntitlementStatus.None -> EntitlementResult.None
        }
    }

    override suspend fun refresh(): EntitlementResult {
        return try {
            if (!authManager.authenticated()) {
                return EntitlementResult.None
            }

            val token = when (val accessTokenResult = authManager.accessToken()) {
                is AccessTokenResult.Valid -> accessTokenResult.token
                is AccessTokenResult.Revoked -> {
                    logger?.info("refreshEntitlement: Refresh token was revoked.")
                    storage.clear()
                    return EntitlementResult.None
                }
                is AccessTokenResult.None -> return EntitlementResult.None
            }

            val response = api.getEntitlement(token)
            // The status is stored before it is returned, so watchStatus collectors see the new
            // value too.
            val status = if (response.active) EntitlementStatus.Active else EntitlementStatus.Inactive
            storage.setStatus(status)
            EntitlementResult.Status(status)

        } catch (e: ApiError) {
            when (e) {
                // These errors are rethrown after clearing storage and resetting auth, so the
                // caller sees the error and the next cached read returns None.
                ApiError.Gone, ApiError.NotFound -> {
                    logger?.error("refreshEntitlement: API returned Gone or NotFound.")
                    storage.clear()
                    authManager.reset()
                    throw e
                }
                else -> {
                    logger?.error("refreshEntitlement: Unexpected ApiError: $e. Returning Grace.")
                    // Grace is returned without touching storage, so the previously stored status
                    // survives for later non-refresh calls.
                    EntitlementResult.Grace
                }
            }
        } catch (e: Exception) {
            logger?.error("refreshEntitlement: Unexpected error: $e. Returning Grace.")
            EntitlementResult.Grace
        }
    }

    override fun watchStatus(): Flow<EntitlementStatus> =
        storage.watchStatus()
}
