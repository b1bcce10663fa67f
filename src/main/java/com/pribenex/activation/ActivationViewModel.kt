/*
 * Holds one code's activation state for Compose. initiate sets Activating, then whatever state the
 * manager returns.
 */
package com.pribenex.activation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.pribenex.DeviceInfo

class ActivationViewModel(
    private val activationManager: ActivationManager,
    private val code: String
) {
    /**
     * Exposed read-only as activationState; Compose readers recompose on each change.
     */
    private val state: MutableState<ActivationState> = mutableStateOf(ActivationState.Idle)
    val activationState: State<ActivationState> = state

    suspend fun initiate(packageName: String, deviceInfo: DeviceInfo) {
        state.value = ActivationState.Activating
        state.value = activationManager.activate(code, packageName, deviceInfo)
    }
}
