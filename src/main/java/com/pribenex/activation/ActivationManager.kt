package com.pribenex.activation

import com.pribenex.DeviceInfo

interface ActivationManager {
    /**
     * Activates code for this app and device, and returns the state to show.
     */
    suspend fun activate(code: String, packageName: String, deviceInfo: DeviceInfo): ActivationState
}
