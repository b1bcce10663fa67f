/*
 * Credentials the backend returns when an activation code is accepted.
 */
package com.pribenex

data class ActivateCodeResult(
    val accessToken: String,
    val refreshToken: String
)
