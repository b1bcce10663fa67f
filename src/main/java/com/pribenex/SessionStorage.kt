/*
 * Suspending store for the time the session was last refreshed.
 */
package com.pribenex

import java.util.Date

interface SessionStorage {
    suspend fun setLastRefreshTime(date: Date)
    suspend fun getLastRefreshTime(): Date?
    suspend fun clear()
}
