/*
 * Holds one flag telling whether an entitlement is active.
 */
package com.pribenex

data class GetEntitlementResult(
    val active: Boolean
)
