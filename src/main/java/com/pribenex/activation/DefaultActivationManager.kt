/*
 * Turns an activation code into the state the activation views show. It first reads the stored
 * entitlement without refreshing; if that is Active, it returns Active without sending the code.
 * Otherwise it activates through the AuthManager, refreshes the entitlement from the backend, and
 * maps the result. Any other result, or any exception, is logged and becomes Failure.
 */
package com.pribenex.activation

import com.pribenex.AppId
import com.pribenex.AuthManager
import com.pribenex.DeviceInfo
import com.pribenex.EntitlementManager
import com.pribenex.EntitlementResult
import com.pribenex.EntitlementStatus
import com.pribenex.Logger

class DefaultActivationManager(
    private val logger: Logger?,
    private val appId: AppId,
    private val authManager: AuthManager,
    private val entitlementManager: EntitlementManager
) : ActivationManager {

    override suspend fun activate(code: String, packageName: String, deviceInfo: DeviceInfo): ActivationState {
        return try {
            // An entitlement that is already active is not activated again.
            if (entitlementManager.entitlements(refresh = false) == EntitlementResult.Status(EntitlementStatus.Active)) {
                return ActivationState.Active
            }
            authManager.activate(code, appId, packageName, deviceInfo)
            // The refresh goes to the backend, so the credentials just obtained decide the result.
            // A result such as Grace is neither Active nor Inactive, so it falls to Failure.
            when (val result = entitlementManager.refresh()) {
                EntitlementResult.Status(EntitlementStatus.Active) -> ActivationState.Success
                EntitlementResult.Status(EntitlementStatus.Inactive) -> ActivationState.Inactive
                else -> {
                    logger?.error("activate: Entitlement refresh gave $result.")
                    ActivationState.Failure
                }
            }
        } catch (e: Exception) {
            logger?.error("activate: Failed: $e")
            ActivationState.Failure
        }
    }
}
