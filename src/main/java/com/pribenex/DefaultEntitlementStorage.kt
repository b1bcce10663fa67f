/*
 * Keeps the entitlement status as one boolean under one SharedPreferences key, where a missing key
 * means None, true means Active and false means Inactive. Each write updates the preferences first
 * and then emits the matching status on a shared flow that replays the latest value, so watchers
 * always get the current status first.
 */
package com.pribenex

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class DefaultEntitlementStorage(
    private val sharedPreferences: SharedPreferences
) : EntitlementStorage {
    private val activeKey = PribeNex.storageKey("entitlement", "active")
    /**
     * replay = 1 lets tryEmit in init succeed with no collectors yet, and hands every new
     * collector the latest status at once.
     */
    private val _statusFlow = MutableSharedFlow<EntitlementStatus>(replay = 1)

    init {
        // Initialize the flow with current value
        val initialStatus = if (sharedPreferences.contains(activeKey)) {
            // The false default never applies here, because contains was checked first.
            if (sharedPreferences.getBoolean(activeKey, false)) EntitlementStatus.Active else EntitlementStatus.Inactive
        } else {
            EntitlementStatus.None
        }
        _statusFlow.tryEmit(initialStatus)
    }

    override suspend fun getStatus(): EntitlementStatus {
        return if (!sharedPreferences.contains(activeKey)) {
            EntitlementStatus.None
        } else {
            if (sharedPreferences.getBoolean(activeKey, false)) EntitlementStatus.Active else EntitlementStatus.Inactive
        }
    }

    override suspend fun setStatus(status: EntitlementStatus) {
        when (status) {
            is EntitlementStatus.None -> {
                sharedPreferences.edit {
                    remove(activeKey)
                }
                _statusFlow.emit(EntitlementStatus.None)
            }
            else -> {
                // Only Active stores true; Inactive stores false, so both read back as themselves
                // in getStatus.
                val active = status is EntitlementStatus.Active
                sharedPreferences.edit {
                    putBoolean(activeKey, active)
                }
                _statusFlow.emit(if (active) EntitlementStatus.Active else EntitlementStatus.Inactive)
            }
        }
    }

    override fun watchStatus(): Flow<EntitlementStatus> =
        _statusFlow.asSharedFlow()

    /**
     * This has the same effect as setStatus(None): the key is removed and None is emitted.
     */
    override suspend fun clear() {
        sharedPreferences.edit {
            remove(activeKey)
        }
        _statusFlow.emit(EntitlementStatus.None)
    }
}
