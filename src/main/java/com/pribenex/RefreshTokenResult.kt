package com.pribenex

/**
 * refreshToken is null when the server issues no new one; revoked means the session is over.
 */
data class RefreshTokenResult(
    val accessToken: String,
    val refreshToken: String?,
    val revoked: Boolean
)
