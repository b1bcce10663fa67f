/*
 * Wraps a Firebase user as the SDK's AuthUser.
 */
package com.pribenex

import com.google.firebase.auth.FirebaseUser

class FirebaseAuthUser(
    private val user: FirebaseUser
) : AuthUser
