/*
 * Adapts a FirebaseAuth instance to AuthService; each call reads the current user afresh, so
 * results follow sign-in and sign-out.
 */
package com.pribenex

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

/**
 * Firebase Authentication implementation of AuthService.
 */
class FirebaseAuthService(
    private val firebaseAuth: FirebaseAuth
) : AuthService {
    
    override fun getCurrentUser(): AuthUser? {
        val user = firebaseAuth.currentUser
        return if (user != null) {
            FirebaseAuthUser(user)
        } else {
            null
        }
    }
    
    override suspend fun getToken(): String? {
        return try {
            val user = firebaseAuth.currentUser ?: return null
            // Passing false lets Firebase return a cached ID token unless it has expired; any
            // failure yields null instead of throwing.
            val token = user.getIdToken(false)?.await()
            token?.token
        } catch (e: Exception) {
            null
        }
    }
    
    override suspend fun signOut() {
        firebaseAuth.signOut()
    }
}
