/*
 * Stores the session's last refresh time in SharedPreferences as epoch milliseconds under a
 * namespaced key, and runs every read and write on the IO dispatcher.
 */
package com.pribenex

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DefaultSessionStorage(
    private val sharedPreferences: SharedPreferences,
) : SessionStorage {
    private val lastRefreshTimeKey = PribeNex.storageKey("session", "lastRefreshTime")

    override suspend fun setLastRefreshTime(date: Date) {
        withContext(Dispatchers.IO) {
            sharedPreferences.edit() { putLong(lastRefreshTimeKey, date.time) }
        }
    }

    override suspend fun getLastRefreshTime(): Date? =
        withContext(Dispatchers.IO) {
            // The contains check separates a missing entry from a stored 0, so an absent time
            // returns null instead of the epoch.
            if (sharedPreferences.contains(lastRefreshTimeKey)) {
                Date(sharedPreferences.getLong(lastRefreshTimeKey, 0L))
            } else {
                null
            }
        }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            // Only the refresh-time key is removed; other entries in the same preferences are left
            // untouched.
            sharedPreferences.edit(commit = false) { remove(lastRefreshTimeKey) }
        }
    }
}
