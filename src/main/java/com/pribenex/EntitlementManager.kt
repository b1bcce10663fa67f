package com.pribenex

import kotlinx.coroutines.flow.Flow

/**
 * Entitlement manager that checks entitlements.
 */
interface EntitlementManager {
    /**
     * Checks entitlements.
     * 
     * @param refresh If true, forces a refresh.
     * @return EntitlementResult with the status, grace period or none
     */
    suspend fun entitlements(refresh: Boolean): EntitlementResult
    
    /**
     * Refreshes entitlements.
     * 
     * @return EntitlementResult with the refreshed result
     */
    suspend fun refresh(): EntitlementResult
    
    /**
     * Emits EntitlementStatus values as a Flow, while entitlements() returns one
     * EntitlementResult.
     */
    fun watchStatus(): Flow<EntitlementStatus>
}
