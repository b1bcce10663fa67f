package com.pribenex

/**
 * The app's own sign-in, whose session migrateIfNecessary exchanges for SDK credentials.
 */
interface AuthService {
    fun getCurrentUser(): AuthUser?
    suspend fun getToken(): String?
    suspend fun signOut()
}
