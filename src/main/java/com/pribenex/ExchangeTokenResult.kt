/*
 * Credentials the backend returns for an exchanged app sign-in token.
 */
package com.pribenex

data class ExchangeTokenResult(
    val accessToken: String,
    val refreshToken: String
)
