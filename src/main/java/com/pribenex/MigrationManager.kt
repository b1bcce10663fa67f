package com.pribenex

/**
 * Runs once per initialize, before the session manager's app start.
 */
interface MigrationManager {
    suspend fun migrateIfNecessary()
}
