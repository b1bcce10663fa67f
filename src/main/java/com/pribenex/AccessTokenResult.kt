package com.pribenex

sealed class AccessTokenResult {
    data class Valid(val token: String) : AccessTokenResult()

    /**
     * The refresh token is dead and the credentials were wiped.
     */
    data object Revoked : AccessTokenResult()

    /**
     * No usable token is held.
     */
    data object None : AccessTokenResult()
}
