/*
 * Declares storage for an entitlement status: suspend read, write and clear, plus a Flow for
 * watching it.
 */
package com.pribenex

import kotlinx.coroutines.flow.Flow

interface EntitlementStorage {
    suspend fun getStatus(): EntitlementStatus
    suspend fun setStatus(status: EntitlementStatus)
    suspend fun clear()
    fun watchStatus(): Flow<EntitlementStatus>
}
