/*
 * Coordinates session refreshes when the app starts or resumes. Both entry points share one mutex
 * through tryLock, so a call that overlaps a running refresh returns at once. Start runs migration
 * and then always refreshes entitlements. Resume refreshes only when the stored last-refresh time
 * is missing or at least five minutes old. Refresh work runs on the IO dispatcher, where Gone or
 * NotFound API errors clear the stored session and other exceptions are only logged.
 */
package com.pribenex

import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Manages the session for the application. Responsible for handling app
 * start and resume events.
 */
internal class DefaultSessionManager(
    val logger: Logger?,
    val storage: SessionStorage,
    private val entitlementManager: EntitlementManager,
    private val migrationManager: MigrationManager,
) : SessionManager {
    private val mutex = Mutex()

    override suspend fun onAppStart() {
        // tryLock rather than lock means an overlapping call is dropped, not queued behind the
        // running one.
        if (!mutex.tryLock()) {
            logger?.info("onAppStart: Refresh already in progress, skipping.")
            return
        }
        try {
            logger?.info("onAppStart: Migrating if necessary.")
            migrationManager.migrateIfNecessary()
            logger?.info("onAppStart: Attempting to refresh session.")
            attemptRefresh(force = true)
        } finally {
            // Unlocking in finally matters because a migration exception propagates out of
            // onAppStart; without it the mutex would stay held and every later start or resume
            // would be skipped.
            mutex.unlock()
        }
    }

    override suspend fun onAppResume() {
        if (!mutex.tryLock()) {
            logger?.info("onAppResume: Refresh already in progress, skipping.")
            return
        }
        try {
            logger?.info("onAppResume: Attempting to refresh session.")
            attemptRefresh()
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun attemptRefresh(force: Boolean = false) {
        withContext(Dispatchers.IO) {
            try {
                if (force) {
                    refresh()
                } else {
                    refreshIfNecessary()
                }
            } catch (e: ApiError.Gone) {
                storage.clear()
            } catch (e: ApiError.NotFound) {
                storage.clear()
            } catch (e: Exception) {
                logger?.error("refreshIfNecessary: Unexpected error: ${e.message}")
            }
        }
    }

    suspend fun refresh() {
        entitlementManager.refresh()
        // The timestamp is written only after the entitlement refresh returns, so a failed refresh
        // keeps the old time and the next resume retries.
        storage.setLastRefreshTime(Date())
    }

    suspend fun refreshIfNecessary() {
        val now = Date()
        storage.getLastRefreshTime()?.let { lastRefresh ->
            if (now.time - lastRefresh.time < TimeUnit.MINUTES.toMillis(5)) {
                logger?.info(
                    "refreshIfNecessary: Skipping entitlement refresh, last refresh was less than 5 minutes ago."
                )
                return
            }
        }
        refresh()
    }
}
