package com.pribenex

/**
 * Result of an entitlement check operation.
 */
sealed class EntitlementResult {
    /**
     * Entitlement status retrieved.
     */
    data class Status(val status: EntitlementStatus) : EntitlementResult()
    
    /**
     * Grace period result.
     */
    data object Grace : EntitlementResult()
    
    /**
     * No result available.
     */
    data object None : EntitlementResult()
}
