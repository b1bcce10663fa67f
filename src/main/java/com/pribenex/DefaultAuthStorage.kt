/*
 * Saves the two tokens as strings in SharedPreferences, under keys that PribeNex.storageKey builds
 * in the "auth" domain. Each setter writes only its own key, and each getter returns null when its
 * key was never written or has been removed.
 */
package com.pribenex

import android.content.SharedPreferences
import androidx.core.content.edit

internal class DefaultAuthStorage(
    private val sharedPreferences: SharedPreferences
) : AuthStorage {

    private val accessTokenKey = PribeNex
        .storageKey(domain = "auth", named = "accessToken")

    private val refreshTokenKey = PribeNex
        .storageKey(domain = "auth", named = "refreshToken")

    override suspend fun setAccessToken(accessToken: String) {
        sharedPreferences.edit {
            putString(accessTokenKey, accessToken)
        }
    }

    override suspend fun setRefreshToken(refreshToken: String) {
        sharedPreferences.edit {
            putString(refreshTokenKey, refreshToken)
        }
    }

    override suspend fun getAccessToken(): String? = sharedPreferences
        .getString(accessTokenKey, null)

    override suspend fun getRefreshToken(): String? = sharedPreferences
        .getString(refreshTokenKey, null)

    override suspend fun clear() {
        // Both removals sit in one edit block, so they are applied together and no single token is
        // left behind.
        sharedPreferences.edit {
            remove(accessTokenKey)
            remove(refreshTokenKey)
        }
    }
}
