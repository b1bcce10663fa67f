package com.pribenex

/**
 * None means no information, which is distinct from Inactive.
 */
sealed class EntitlementStatus {
    /**
     * Entitlement is active.
     */
    data object Active : EntitlementStatus()
    
    /**
     * Entitlement is inactive.
     */
    data object Inactive : EntitlementStatus()
    
    /**
     * No entitlement information available.
     */
    data object None : EntitlementStatus()
}
