/*
 * Hooks run when the app starts and when it resumes.
 */
package com.pribenex

interface SessionManager {
    suspend fun onAppStart()
    suspend fun onAppResume()
}
