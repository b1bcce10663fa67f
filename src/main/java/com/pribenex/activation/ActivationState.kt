package com.pribenex.activation

sealed class ActivationState {
    /**
     * Before initiate: nothing has been asked yet.
     */
    data object Idle : ActivationState()
    data object Activating : ActivationState()

    /**
     * The code was activated and the entitlement is now active.
     */
    data object Success : ActivationState()

    /**
     * An active entitlement was already held, so no code was activated.
     */
    data object Active : ActivationState()
    data object Failure : ActivationState()

    /**
     * The code was activated but the entitlement is inactive.
     */
    data object Inactive : ActivationState()
}
