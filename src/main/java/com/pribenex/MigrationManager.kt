package com.pribenex

/**
 * Runs once per initialize, as the session manager's app start begins, before its refresh.
 */
interface MigrationManager {
    suspend fun migrateIfNecessary()
}
