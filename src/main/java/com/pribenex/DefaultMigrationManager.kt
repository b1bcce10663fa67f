/*
 * Moves a user signed in through authService over to authManager by exchanging that service's
 * token, signing out of it and then refreshing entitlements. Any exception is only logged.
 */
package com.pribenex

class DefaultMigrationManager(
        private val logger: Logger? = null,
        private val appId: AppId,
        private val packageName: String,
        private val deviceInfo: DeviceInfo,
        private val authManager: AuthManager,
        private val authService: AuthService,
        private val entitlementManager: EntitlementManager
) : MigrationManager {
    override suspend fun migrateIfNecessary() {
        try {
            // An existing authManager session means nothing needs moving, so the old session stays
            // untouched.
            if (authManager.authenticated()){
                return
            }

            if (authService.getCurrentUser() == null) {
                return
            }

            val token = authService.getToken()

            if (token == null) {
                return
            }

            authManager.exchange(token, appId, packageName, deviceInfo)
            // Sign-out comes after the exchange, so an exchange that throws leaves the old session
            // in place.
            authService.signOut()

            entitlementManager.refresh()
        }
        catch (e: Exception) {
            logger?.error("migrateIfNecessary: Failed: ${e.message}")
        }
    }
}
